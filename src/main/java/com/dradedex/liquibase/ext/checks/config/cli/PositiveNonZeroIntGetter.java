package com.dradedex.liquibase.ext.checks.config.cli;

public class PositiveNonZeroIntGetter extends AbstractCommandLineValueGetter<Integer> {

    public PositiveNonZeroIntGetter() {
        super(Integer.class);
    }

    @Override
    public boolean validate(Integer input) {
        // Zero and negative numbers convert without error but fail here, and null also fails
        // instead of throwing.
        return input != null && input > 0;
    }

    @Override
    public Integer convert(String input) {
        try {
            return Integer.valueOf(input);
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException(String.format("Not a valid number: '%s'", input));
        }
    }
}
