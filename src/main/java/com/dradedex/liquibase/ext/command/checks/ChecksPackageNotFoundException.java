package com.dradedex.liquibase.ext.command.checks;

import liquibase.exception.CommandExecutionException;

/**
 * A checks package named on the command line is not in the checks-package file.
 */
public class ChecksPackageNotFoundException extends CommandExecutionException {

    public ChecksPackageNotFoundException(String message) {
        super(message);
    }
}
