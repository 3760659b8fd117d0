package com.dradedex.liquibase.ext.exception;

import java.io.FileNotFoundException;

/**
 * A file that the flow file names is missing while strict mode is on.
 */
public class ProStrictFileNotFound extends FileNotFoundException {

    public ProStrictFileNotFound(String filePath) {
        super(String.format("The file '%s' was not found. Missing files are not allowed when strict mode is enabled.", filePath));
    }
}
