package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * The liquibase.pro settings. INLINE_SQL_KEY (liquibase.pro.sql.inline) keeps the SQL of stored
 * logic inline in a generated changelog; when false, the external-file generators write it to
 * files under the changelog's objects folder.
 */
public class LiquibaseProConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<Boolean> INLINE_SQL_KEY;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.pro");
        INLINE_SQL_KEY = builder.define("sql.inline", Boolean.class)
                .setDescription("Keep the SQL of stored logic inline in generated changelogs instead of external files")
                .setDefaultValue(false)
                .build();
    }
}
