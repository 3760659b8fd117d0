/*
 * Defines the on/off switch under the liquibase.dbclhistory namespace and works out the history
 * table's name for a given database. Both are reached through static methods, so callers never
 * need an instance.
 */
package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.database.Database;
import liquibase.structure.core.Table;

/**
 * Settings of the DATABASECHANGELOGHISTORY table: liquibase.dbclhistory.enabled switches the
 * recording on; the table name follows the database's case rules.
 */
public class DatabaseChangelogHistoryConfiguration implements AutoloadedConfigurations {

    public static final String TABLE_NAME = "DATABASECHANGELOGHISTORY";

    public static final ConfigurationDefinition<Boolean> ENABLED;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.dbclhistory");
        ENABLED = builder.define("enabled", Boolean.class)
                .setDescription("Records every changeset outcome of a database changing command in the " + TABLE_NAME + " table")
                .setDefaultValue(false)
                .build();
    }

    public static boolean isEnabled() {
        // Comparing against Boolean.TRUE makes a null current value count as disabled instead of
        // failing on unboxing.
        return Boolean.TRUE.equals(ENABLED.getCurrentValue());
    }

    public static String getTableName(Database database) {
        // The database decides the case of the name, and the constant itself stays unchanged.
        return database.correctObjectName(TABLE_NAME, Table.class);
    }
}
