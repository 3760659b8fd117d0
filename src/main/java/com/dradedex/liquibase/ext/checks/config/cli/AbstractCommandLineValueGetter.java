package com.dradedex.liquibase.ext.checks.config.cli;

/**
 * Converts and validates a value typed at a prompt.
 */
public abstract class AbstractCommandLineValueGetter<T> {

    private final Class<T> type;

    protected AbstractCommandLineValueGetter(Class<T> type) {
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }

    public abstract boolean validate(T input);

    public abstract T convert(String input);

    /**
     * @return a description of the values accepted, or null
     */
    public String describe() {
        return null;
    }
}
