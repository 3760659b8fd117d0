/*
 * Defines one boolean setting under the liquibase.mysql namespace. It is off by default and is
 * read through its static field.
 */
package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * MySQL settings: liquibase.mysql.enablePrimaryKey gives DATABASECHANGELOG a primary key on ID,
 * AUTHOR and FILENAME.
 */
public class MySqlConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<Boolean> ENABLE_PRIMARY_KEY;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.mysql");
        // The builder joins its namespace and this name with a dot to form the full key.
        ENABLE_PRIMARY_KEY = builder.define("enablePrimaryKey", Boolean.class)
                .setDescription("Create the DATABASECHANGELOG table on MySQL with a primary key on ID, AUTHOR and FILENAME")
                .setDefaultValue(false)
                .build();
    }
}
