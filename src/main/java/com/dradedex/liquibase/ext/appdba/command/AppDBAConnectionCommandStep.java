package com.dradedex.liquibase.ext.appdba.command;

import liquibase.command.CommandOverride;
import liquibase.command.core.helpers.DbUrlConnectionCommandStep;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;

/**
 * Makes the command's database connection as the host does and hands the command line's password
 * to the database attribute "databasePassword" that the native-tool changes read.
 */
@CommandOverride(override = DbUrlConnectionCommandStep.class)
public class AppDBAConnectionCommandStep extends DbUrlConnectionCommandStep {

    @Override
    protected Database createDatabaseObject(String url, String username, String password, String defaultSchemaName,
            String defaultCatalogName, String driver, String driverPropertiesFile, String liquibaseCatalogName,
            String liquibaseSchemaName) throws DatabaseException {
        Database database = super.createDatabaseObject(url, username, password, defaultSchemaName, defaultCatalogName,
                driver, driverPropertiesFile, liquibaseCatalogName, liquibaseSchemaName);
        if (database instanceof AbstractJdbcDatabase) {
            ((AbstractJdbcDatabase) database).set("databasePassword", password);
        }
        return database;
    }
}
