package com.dradedex.liquibase.ext.database.core;

import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.exception.CommandValidationException;
import liquibase.exception.ValidationErrors;
import liquibase.license.LicenseServiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * DB2 for z/OS placement of the tracking tables: the database and tablespace they are created in,
 * and the name of the unique index on the lock table. Each setting needs a Pro license.
 */
public class ProDb2zConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<String> CHANGELOG_TABLES_DATABASE;
    public static final ConfigurationDefinition<String> CHANGELOG_TABLES_TABLESPACE;
    public static final ConfigurationDefinition<String> DATABASECHANGELOGLOCK_INDEX;

    /**
     * The values are written unquoted into the DDL, so they must be ordinary DB2 for z/OS names.
     */
    private static final Pattern DB2Z_NAME = Pattern.compile("[A-Za-z#@$][A-Za-z0-9#@$_]{0,7}");

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.db2z");
        CHANGELOG_TABLES_DATABASE = builder.define("changelogTablesDatabase", String.class)
                .setDescription("DB2 for z/OS database in which the tracking tables are created")
                .build();
        CHANGELOG_TABLES_TABLESPACE = builder.define("changelogTablesTablespace", String.class)
                .setDescription("DB2 for z/OS tablespace in which the tracking tables are created")
                .build();
        DATABASECHANGELOGLOCK_INDEX = builder.define("databasechangeloglockIndex", String.class)
                .setDescription("Name of the unique index on the lock table's ID, used when both database and tablespace are set")
                .build();
    }

    public static ValidationErrors validateTrackingTablesLocationConsistency() {
        ValidationErrors validationErrors = new ValidationErrors();
        for (ConfigurationDefinition<String> definition : new ConfigurationDefinition[]{CHANGELOG_TABLES_DATABASE, CHANGELOG_TABLES_TABLESPACE}) {
            String value = definition.getCurrentValue();
            if (StringUtils.isNotEmpty(value) && !DB2Z_NAME.matcher(value).matches()) {
                validationErrors.addError("'" + value + "' given for " + definition.getKey() + " is not a DB2 for z/OS name of at most 8 characters");
            }
        }
        return validationErrors;
    }

    public static void checkProLicenseForDb2zFeatures() throws CommandValidationException {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            throw new CommandValidationException("The DB2 for z/OS tracking table settings require a valid Liquibase Pro license");
        }
    }

    /**
     * Returns the value to use for the setting: the value itself when it is empty or licensed, else
     * null, so an unlicensed setting is ignored with a warning.
     */
    public static String validateLicenseForProperty(String value, String key) {
        if (StringUtils.isEmpty(value) || LicenseServiceUtils.isProLicenseValid()) {
            return value;
        }
        Scope.getCurrentScope().getLog(ProDb2zConfiguration.class).warning("The setting " + key + " requires a valid Liquibase Pro license and is ignored");
        return null;
    }
}
