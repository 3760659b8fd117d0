/*
 * Turns typed text into a Boolean, accepting only true or false in any case.
 */
package com.dradedex.liquibase.ext.checks.config.cli;

/**
 * Reads true or false.
 */
public class BooleanGetter extends AbstractCommandLineValueGetter<Boolean> {

    public BooleanGetter() {
        super(Boolean.class);
    }

    @Override
    public boolean validate(Boolean input) {
        // convert throws on anything else, so a null check is the only validation left.
        return input != null;
    }

    @Override
    public Boolean convert(String input) {
        // The text is trimmed and compared ignoring case, so " TRUE " gives true. Any other text
        // throws, and the error lists the options.
        if ("true".equalsIgnoreCase(input.trim())) {
            return true;
        }
        if ("false".equalsIgnoreCase(input.trim())) {
            return false;
        }
        throw new IllegalArgumentException("Not a valid boolean: '" + input + "'. Options: true, false");
    }

    @Override
    public String describe() {
        return "options: true, false";
    }
}
