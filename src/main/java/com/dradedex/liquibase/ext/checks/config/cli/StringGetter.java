/*
 * Passes typed text through unchanged and accepts it only when it is not blank.
 */
package com.dradedex.liquibase.ext.checks.config.cli;

/**
 * Reads any non-empty text.
 */
public class StringGetter extends AbstractCommandLineValueGetter<String> {

    public StringGetter() {
        super(String.class);
    }

    @Override
    public boolean validate(String input) {
        // "   " is rejected, but an accepted value keeps its surrounding spaces, because convert
        // does not trim.
        return input != null && !input.trim().isEmpty();
    }

    @Override
    public String convert(String input) {
        return input;
    }
}
