/*
 * Reads the OS user name from system properties, and turns the running Liquibase command name from
 * the MDC into capitalized words.
 */
package com.dradedex.liquibase.ext.util;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import liquibase.Scope;

import org.apache.commons.lang3.StringUtils;

public class EnvironmentUtils {

    public static String getSystemUsername() {
        return System.getProperty("user.name");
    }

    public static String findCommandName() {
        final Map<String, Object> mdc = Scope.getCurrentScope().getMdcManager().getAll();
        final String defaultCommandName = "Unknown";
        try {
            String commandName = (String) mdc.get("liquibaseCommandName");

            // For flow, the current step's name from the Scope is used instead, split on spaces.
            // Any failure, such as a missing MDC entry, yields Unknown.
            if (commandName.equalsIgnoreCase("flow")) {
                String flowCommand = Scope.getCurrentScope().get("flowCurrentCommandName", String.class);
                if(flowCommand == null) {
                    return defaultCommandName;
                }

                return format(flowCommand.split(" "));
            }

            return format(StringUtils.splitByCharacterTypeCamelCase(commandName));
        } catch (Exception e) {
            return defaultCommandName;
        }
    }

    private static String format(final String[] originalCommand) {
        // Example: updateSql splits by camel case into update and Sql, and becomes Update Sql.
        // Blank pieces from repeated spaces are dropped.
        return Arrays.stream(originalCommand)
            .map(String::trim)
            .map(StringUtils::capitalize)
            .filter(s -> !s.isEmpty())
            .collect(Collectors.joining(" "));
    }
}
