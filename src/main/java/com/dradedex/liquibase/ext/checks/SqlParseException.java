package com.dradedex.liquibase.ext.checks;

/**
 * Thrown when a check cannot parse the SQL of a change.
 */
public class SqlParseException extends Exception {

    public SqlParseException(String message) {
        super(message);
    }
}
