/*
 * Handles Oracle indexes and primary keys when the configured storage option scope is anything
 * other than ALL, the case OracleGenericHandler covers. Only the TABLESPACE and TABLESPACE_AND_LOB
 * scopes produce output: the index's tablespace is read from ALL_INDEXES and appended through the
 * inherited appendData as TABLESPACE "name". With the LOB scope alone, nothing is appended for an
 * index.
 */
package com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.oracle;

import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.model.StorageOptionScope;

import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.Scope;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;

public class OracleIndexHandler extends OracleGenericHandler {

    @Override
    public boolean supports(Database database, DatabaseObject foundObject) {
        if (!(database instanceof OracleDatabase)) {
            return false;
        }
        if (!(foundObject instanceof Index) && !(foundObject instanceof PrimaryKey)) {
            return false;
        }
        // A null scope also passes here, because equalsIgnoreCase(null) is false, so handle must
        // reject it.
        return !StorageOptionScope.ALL.toString().equalsIgnoreCase(configuration.getStorageOptionScope());
    }

    @Override
    public void handle(StringBuilder storageOptions, DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        // A missing scope stops the handler before any query runs.
        if (configuration.getStorageOptionScope() == null) {
            throw new AssertionError("Did I implement storageOption scope in right way ? Please check yourself");
        }

        populateTablespaceIfNeeded(storageOptions, foundObject, snapshot);
    }

    private void populateTablespaceIfNeeded(StringBuilder stringBuilderStorageOption, DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        if (!StorageOptionScope.TABLESPACE.toString().equalsIgnoreCase(configuration.getStorageOptionScope()) &&
            !StorageOptionScope.TABLESPACE_AND_LOB.toString().equalsIgnoreCase(configuration.getStorageOptionScope())) {
            return;
        }

        // The owner is the schema's catalog name exactly as stored, matched against ALL_INDEXES.
        final String sqlToGetTableSpace = String.format("SELECT TABLESPACE_NAME AS TABLESPACE FROM ALL_INDEXES WHERE OWNER = '%s' AND INDEX_NAME = '%s'", foundObject.getSchema().getCatalogName(), foundObject.getName());

        // The TABLESPACE alias becomes the key that appendData writes before the quoted name.
        List<Map<String, ?>> storageOptionMapResult = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", snapshot.getDatabase()).queryForList(new RawSqlStatement(sqlToGetTableSpace));
        appendData(stringBuilderStorageOption, storageOptionMapResult);
    }
}
