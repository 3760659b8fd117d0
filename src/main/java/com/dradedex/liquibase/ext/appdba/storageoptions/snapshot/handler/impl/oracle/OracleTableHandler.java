/*
 * Handles Oracle tables when the configured storage option scope is not ALL, in two steps run in a
 * fixed order. The first appends the tablespace from ALL_TABLES as TABLESPACE "name" when the
 * scope is TABLESPACE or TABLESPACE_AND_LOB. The second, for LOB or TABLESPACE_AND_LOB, fetches
 * the full table DDL with constraint output disabled. It takes the storage tail through the
 * inherited extractStorageOptions and appends everything from the first LOB clause onward. With
 * TABLESPACE_AND_LOB both parts appear, separated by a newline.
 */
package com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.oracle;

import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.model.StorageOptionScope;

import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.Scope;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Table;

public class OracleTableHandler extends OracleGenericHandler {

    @Override
    public boolean supports(Database database, DatabaseObject foundObject) {
        if (!(database instanceof OracleDatabase)) {
            return false;
        }
        if (!(foundObject instanceof Table)) {
            return false;
        }
        // A null scope also passes here, because equalsIgnoreCase(null) is false, so handle must
        // reject it.
        return !StorageOptionScope.ALL.toString().equalsIgnoreCase(configuration.getStorageOptionScope());
    }

    @Override
    public void handle(StringBuilder storageOptions, DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        if (configuration.getStorageOptionScope() == null) {
            // A missing scope stops the handler before any query runs.
            throw new AssertionError("Did I implement storageOption scope for table in right way ? Please check yourself");
        }

        // The tablespace is appended first so that the LOB step can separate its text from it with
        // a newline.
        populateTablespaceIfNeeded(storageOptions, foundObject, snapshot);
        populateLobIfNeeded(storageOptions, foundObject, snapshot);
    }

    private void populateTablespaceIfNeeded(StringBuilder stringBuilderStorageOption, DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        if (!StorageOptionScope.TABLESPACE.toString().equalsIgnoreCase(configuration.getStorageOptionScope()) &&
            !StorageOptionScope.TABLESPACE_AND_LOB.toString().equalsIgnoreCase(configuration.getStorageOptionScope())) {
            return;
        }

        // The owner is the schema's catalog name exactly as stored, matched against ALL_TABLES.
        final String sqlToGetTableSpace = String.format("SELECT TABLESPACE_NAME AS TABLESPACE FROM ALL_TABLES WHERE OWNER = '%s' AND TABLE_NAME = '%s'", foundObject.getSchema().getCatalogName(), foundObject.getName());

        List<Map<String, ?>> storageOptionMapResult = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", snapshot.getDatabase()).queryForList(new RawSqlStatement(sqlToGetTableSpace));
        super.appendData(stringBuilderStorageOption, storageOptionMapResult);
    }

    private void populateLobIfNeeded(StringBuilder stringBuilderStorageOption, DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        if (!StorageOptionScope.LOB.toString().equalsIgnoreCase(configuration.getStorageOptionScope()) &&
            !StorageOptionScope.TABLESPACE_AND_LOB.toString().equalsIgnoreCase(configuration.getStorageOptionScope())) {
            return;
        }

        // The newline is added before the DDL is fetched, so it remains even when no LOB clause
        // follows.
        if (stringBuilderStorageOption.length() > 0) {
            stringBuilderStorageOption.append("\n");
        }

        String optionsWithLob;
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", snapshot.getDatabase());
        // The same session transform as the generic handler's table path, set before each DDL
        // fetch.
        String setConstraintSQL = "BEGIN dbms_metadata.set_transform_param (dbms_metadata.session_transform, 'CONSTRAINTS', false); END;";
        RawSqlStatement setConstraintSQLStatement = new RawSqlStatement(setConstraintSQL);
        executor.update(setConstraintSQLStatement);
        String sql = "SELECT DBMS_METADATA.GET_DDL('TABLE', '" + foundObject.getName() + "') FROM DUAL";
        if (foundObject.getSchema() != null) {
            // Adds the upper-cased owner as GET_DDL's third argument when a schema is known.
            sql = sql.replace("') FROM DUAL", "', '" + foundObject.getSchema().getCatalogName().toUpperCase() + "') FROM DUAL");
        }
        optionsWithLob = extractStorageOptions(executor.queryForObject(new RawSqlStatement(sql), String.class));

        // Nothing more is appended when the DDL has no storage tail or no " LOB (" clause.
        if (optionsWithLob == null || !optionsWithLob.contains(" LOB (")) {
            return;
        }

        // Example: "PCTFREE 10 TABLESPACE USERS LOB (DOC) STORE AS SECUREFILE (...)" leaves " LOB
        // (DOC) STORE AS SECUREFILE (...)", including the leading space and any text after the
        // first LOB clause.
        optionsWithLob = optionsWithLob.substring(optionsWithLob.indexOf(" LOB ("), optionsWithLob.length());
        stringBuilderStorageOption.append(optionsWithLob);
    }

}
