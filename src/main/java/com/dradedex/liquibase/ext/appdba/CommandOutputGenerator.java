/*
 * Exposes a command's output as text, line count, file and file name.
 */
package com.dradedex.liquibase.ext.appdba;

import java.io.File;

public interface CommandOutputGenerator {
    public String getCommandOutput();

    public long getNumberOfLines();

    public File getCommandOutputFile();

    String getCommandOutputFilename();
}
