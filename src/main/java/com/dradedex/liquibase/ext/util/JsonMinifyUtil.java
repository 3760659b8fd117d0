/*
 * A single left-to-right scan that copies the input, dropping whitespace only outside
 * double-quoted strings. It tracks two flags: whether the scan is inside a string, and whether the
 * previous character was a backslash.
 */
package com.dradedex.liquibase.ext.util;

/**
 * Removes the whitespace between the tokens of a JSON text, leaving string values as they are.
 */
public class JsonMinifyUtil {

    public String minify(String json) {
        if (json == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(json.length());
        boolean inString = false;
        boolean escaped = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                out.append(c);
                // The character after a backslash is copied and never ends the string, so \"
                // inside a value keeps the scan in string mode.
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
                out.append(c);
            } else if (!Character.isWhitespace(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }
}
