/*
 * Template for handlers. addOptions passes subclasses an empty buffer through handle, then stores
 * the text on the object under the storageOptions attribute, but only when something was written.
 * The AppDBA configuration is read once per handler instance and is open to subclasses.
 */
package com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl;

import com.dradedex.liquibase.ext.appdba.config.AppDBAConfiguration;
import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.StorageOptionsHandler;

import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.util.StringUtil;

public abstract class AbstractStorageOptionsHandler implements StorageOptionsHandler {

    protected AppDBAConfiguration configuration;

    public AbstractStorageOptionsHandler() {
        configuration = (AppDBAConfiguration) LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class);
    }

    @Override
    public abstract boolean supports(Database database, DatabaseObject foundObject);

    @Override
    public void addOptions(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        StringBuilder storageOptions = new StringBuilder();
        handle(storageOptions, foundObject, snapshot);
        setStorageOptions(foundObject, storageOptions.toString());
    }

    protected abstract void handle(StringBuilder storageOptions, DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException;

    private void setStorageOptions(DatabaseObject foundObject, String storageOptions) {
        // Empty output leaves the attribute unset rather than storing an empty string, so an
        // object without options carries no storageOptions attribute.
        if (StringUtil.isNotEmpty(storageOptions)) {
            foundObject.setAttribute("storageOptions", storageOptions);
        }
    }
}
