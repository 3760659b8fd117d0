/*
 * Defines the typed psql settings under the "liquibase.psql" prefix, and implementing
 * AutoloadedConfigurations marks the class for Liquibase to pick up. All definitions are built in
 * one static block from a single builder, so every key shares that prefix. ConfigurationKeys holds
 * some of the same key names as plain strings, plus a helper that joins a name to the prefix.
 */
package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

public class PsqlConfiguration implements AutoloadedConfigurations {

    /**
     * None of the definitions sets a default value, so each resolves to null when the user has not
     * configured it.
     */
    public static final ConfigurationDefinition<String> PATH;
    public static final ConfigurationDefinition<Integer> TIMEOUT;
    public static final ConfigurationDefinition<Boolean> TEMP_KEEP;
    public static final ConfigurationDefinition<String> ARGS;
    public static final ConfigurationDefinition<String> TEMP_NAME;
    public static final ConfigurationDefinition<String> TEMP_PATH;
    public static final ConfigurationDefinition<String> LOG_FILE;

    static {
        // The builder puts BASE and a dot in front of each defined key, so "path" becomes
        // "liquibase.psql.path".
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder(ConfigurationKeys.BASE);
        PATH = builder
                .define("path", String.class)
                .setDescription("Path to psql executable")
                .build();

        TIMEOUT = builder
                .define("timeout", Integer.class)
                .setDescription("Seconds to wait for psql timeout")
                .build();

        // "keep.temp" and the two keys below must stay equal to the KEEP_TEMP_* strings in
        // ConfigurationKeys, because those strings repeat the same names and do not read them from
        // here.
        TEMP_KEEP = builder
                .define("keep.temp", Boolean.class)
                .setDescription("Retain generated sql files")
                .build();

        TEMP_NAME = builder
                .define("keep.temp.name", String.class)
                .setDescription("Optionally, specify a custom filename")
                .build();

        TEMP_PATH = builder
                .define("keep.temp.path", String.class)
                .setDescription("Optionally, specify the path in which to store the temporary files. If not specified, the files will be stored in the system's temp directory")
                .build();

        LOG_FILE = builder
                .define("logFile", String.class)
                .setDescription("Log file for psql output")
                .build();

        ARGS = builder
                .define("args", String.class)
                .setDescription("Extra arguments which will be passed to the psql executable")
                .build();
    }

    public static class ConfigurationKeys {
        public static final String BASE = "liquibase.psql";
        public static final String KEEP_TEMP_BASE = "keep.temp";
        public static final String KEEP_TEMP_NAME = "keep.temp.name";
        public static final String KEEP_TEMP_PATH = "keep.temp.path";
        public static final String LOG_FILE = "logFile";

        /**
         * Joins BASE and the name with a dot, for example "logFile" gives
         * "liquibase.psql.logFile".
         */
        public static String getFullKey(String keyName) {
            return BASE + "." + keyName;
        }
    }
}
