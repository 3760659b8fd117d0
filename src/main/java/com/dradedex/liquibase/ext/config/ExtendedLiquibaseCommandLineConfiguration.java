/*
 * Registers three settings under the plain liquibase namespace, all built by one shared builder in
 * a static block that runs when the class loads. Other code reads them through these static
 * fields.
 */
package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Command line settings of the extension, beside the host's LiquibaseCommandLineConfiguration.
 */
public class ExtendedLiquibaseCommandLineConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<Boolean> PRO_STRICT;
    public static final ConfigurationDefinition<String> CUSTOM_LOG_DATA_FILE;
    public static final ConfigurationDefinition<Boolean> MIRROR_OUTPUT_TO_CONSOLE;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase");

        // Off by default, so a missing file named in a flow file is tolerated unless this is
        // switched on.
        PRO_STRICT = builder.define("proStrict", Boolean.class)
                .setDescription("When true, files named in flow files (such as includes) must exist")
                .setDefaultValue(false)
                .build();

        // The default is a bare file name with no directory part.
        CUSTOM_LOG_DATA_FILE = builder.define("customLogDataFile", String.class)
                .setDescription("YAML file with data to add to or exclude from the structured logs, for all commands or per command")
                .setDefaultValue("liquibase.customlogdata.yaml")
                .build();

        // Off by default, so output sent to an output file is not also shown on the console.
        MIRROR_OUTPUT_TO_CONSOLE = builder.define("mirrorOutputToConsole", Boolean.class)
                .setDescription("When true, output written to --output-file is also written to the console")
                .setDefaultValue(false)
                .build();
    }
}
