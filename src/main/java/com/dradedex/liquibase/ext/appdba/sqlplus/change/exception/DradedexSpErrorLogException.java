package com.dradedex.liquibase.ext.appdba.sqlplus.change.exception;

/**
 * Raised by the sqlplus change when its error log table cannot be used or holds errors of the
 * run.
 */
public class DradedexSpErrorLogException extends RuntimeException {

    public DradedexSpErrorLogException(String message) {
        super(message);
    }

    public DradedexSpErrorLogException(String message, Throwable cause) {
        super(message, cause);
    }
}
