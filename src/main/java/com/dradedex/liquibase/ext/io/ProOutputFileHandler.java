package com.dradedex.liquibase.ext.io;

import com.dradedex.liquibase.ext.config.ExtendedLiquibaseCommandLineConfiguration;

import java.io.IOException;

import liquibase.command.CommandScope;
import liquibase.io.StandardOutputFileHandler;
import liquibase.license.LicenseServiceUtils;

/**
 * This class determines whether the standard output is mirrored to the console based on the presence of a valid Liquibase Pro license and,
 * if a valid license exists, whether that mirroring behavior has been enabled through configuration.
 */
public class ProOutputFileHandler extends StandardOutputFileHandler {

    /**
     * Priority 10 only when a Pro license is valid and console mirroring is enabled; otherwise -1.
     */
    public int getPriority() {
        if (LicenseServiceUtils.isProLicenseValid() && ExtendedLiquibaseCommandLineConfiguration.MIRROR_OUTPUT_TO_CONSOLE.getCurrentValue()) {
            return 10;
        }
        return -1;
    }

    @Override
    public void create(String outputFile, CommandScope commandScope) throws IOException {
        super.create(outputFile, commandScope);
        // Wrap only after super.create has set outputStream; the stream handed to the command then
        // writes to both System.out and the file stream.
        outputStream = new DuplicatingOutputStream(System.out, outputStream);
        commandScope.setOutput(outputStream);
    }

}
