/*
 * Exposes a command's generated output text, its filename and its file.
 */
package com.dradedex.liquibase.ext.appdba;

import java.io.File;

public interface CommandOutputGenerator {
	String getCommandOutput();
	String getCommandOutputFilename();
	File getCommandOutputFile();
}
