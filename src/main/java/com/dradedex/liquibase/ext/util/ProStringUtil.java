package com.dradedex.liquibase.ext.util;

import java.net.URI;
import java.util.stream.Collectors;

import liquibase.util.StringUtil;

/**
 * Extends {@link liquibase.util.StringUtil StringUtil}
 * Used to provide utility methods that aren't available in OSS StringUtil
 */
public class ProStringUtil extends StringUtil {

    public static String markWithPro(String str) {
        if(str == null) {
            return null;
        }
        // Null passes through unchanged. Otherwise "[PRO]" sits on its own line above str.
        return String.format("[PRO]%s%s", System.lineSeparator(), str);
    }

    public static String wrapStringCharacterWise(String text, int maxLineLength, String lineSeparator) {
        final String NEWLINE_REPLACEMENT = "%n";
        final String WS_LINE = "\\n[ ]+\\n";

        StringBuilder stringBuilder = new StringBuilder(text);
        int index = 0;
        int lineStart = 0;

        // Breaks at the last space at or before each limit, else at the last period, replacing
        // that character with lineSeparator. E.g. "aaa bbb ccc" with limit 5 and "\n" gives
        // "aaa\nbbb\nccc".
        while (stringBuilder.length() > index + maxLineLength) {
            int searchFrom = index + maxLineLength;
            // try to locate the last space before or at max character count
            index = stringBuilder.lastIndexOf(" ", searchFrom);
            if (index < lineStart) {
                // try with the last period before or at max character count
                index = stringBuilder.lastIndexOf(".", searchFrom);
                if (index < lineStart) {
                    // no place to break, return the text unchanged
                    return text;
                }
            }

            stringBuilder.replace(index, index + 1, lineSeparator);
            lineStart = index + lineSeparator.length();
            index++;
        }

        String returnValue = stringBuilder.toString();

        returnValue = returnValue.replace(NEWLINE_REPLACEMENT, lineSeparator);

        //clear up any lines with whitespace in them
        returnValue = returnValue.replaceAll(WS_LINE, "\n");

        return returnValue;
    }

    public static String stripUriPrefix(URI uri) {
        return uri.toString().replace("file://", "");
    }

    /***
     * @param commandName the command name
     * @return the command name in lower case, with its words joined by hyphens unless it contains "checks".
     */
    public static String buildCLICommandName(String commandName) {
        if (commandName.toLowerCase().contains("checks")) {
            return commandName.toLowerCase();
        } else {
            // E.g. "Rollback One Update" becomes "rollback-one-update".
            return splitAndTrim(commandName, " ").stream().map(String::toLowerCase).collect(Collectors.joining("-"));
        }
    }
}
