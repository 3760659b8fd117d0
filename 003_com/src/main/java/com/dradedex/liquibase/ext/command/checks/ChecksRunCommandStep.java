package com.dradedex.liquibase.ext.command.checks;

import java.util.logging.Level;

import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;

/**
 * The "checks run" arguments that the checks engine and the other checks commands read. Only these
 * definitions: the step itself is the checks-run area's to fill in.
 */
public class ChecksRunCommandStep {

    public static final String[] COMMAND_NAME = {"checks", "run"};

    public static final CommandArgumentDefinition<String> CHECKS_SETTINGS_FILE_ARG;
    public static final CommandArgumentDefinition<String> CHECKS_INTEGRATION_ARG;
    public static final CommandArgumentDefinition<Boolean> CACHE_CHANGELOG_FILE_CONTENTS;
    public static final CommandArgumentDefinition<Level> SQL_PARSE_EXCEPTION_LOG_AT_LEVEL_ARG;

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);

        CHECKS_SETTINGS_FILE_ARG = builder.argument("checksSettingsFile", String.class)
                .description("Relative or fully qualified path to a configuration file for checks execution")
                .build();
        CHECKS_INTEGRATION_ARG = builder.argument("checksIntegration", String.class)
                .defaultValue("cli")
                .hidden()
                .description("The integration running the checks")
                .build();
        CACHE_CHANGELOG_FILE_CONTENTS = builder.argument("cacheChangelogFileContents", Boolean.class)
                .defaultValue(true)
                .hidden()
                .description("Cache the contents of the SQL files of the changelog while the checks run")
                .build();
        SQL_PARSE_EXCEPTION_LOG_AT_LEVEL_ARG = builder.argument("sqlParseExceptionLogAtLevel", Level.class)
                .defaultValue(Level.FINE)
                .hidden()
                .description("The log level of SQL parse failures")
                .build();
    }
}
