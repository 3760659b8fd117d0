package com.dradedex.liquibase.ext.checks.config;

import java.io.FileNotFoundException;
import java.io.IOException;

import liquibase.exception.CommandExecutionException;
import liquibase.resource.Resource;

/**
 * Reads and writes checks settings files.
 */
public interface FileAccessor {

    /**
     * @throws FileNotFoundException when there is no such file
     */
    FileAccessorDTO loadFileContents(String filename) throws IOException;

    /**
     * Writes contents to resource, or to filename when resource is null.
     *
     * @throws CommandExecutionException when errorIfFileAlreadyExists is set and the file exists
     */
    void writeFileContents(Resource resource, String filename, String contents, boolean errorIfFileAlreadyExists)
            throws IOException, CommandExecutionException;
}
