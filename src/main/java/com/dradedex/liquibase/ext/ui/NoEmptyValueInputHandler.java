/*
 * Checks a user's answer so that null, empty and whitespace-only input is refused with an
 * IllegalArgumentException.
 */
package com.dradedex.liquibase.ext.ui;

import liquibase.ui.InputHandler;

/**
 * Accepts any answer but an empty one.
 */
public class NoEmptyValueInputHandler implements InputHandler<String> {

    @Override
    public String parseInput(String input, Class<String> type) throws IllegalArgumentException {
        if (input == null || input.trim().isEmpty()) {
            throw new IllegalArgumentException("A value is required.");
        }
        // The answer comes back trimmed, so "  x " becomes "x".
        return input.trim();
    }
}
