/*
 * Reads the storage clause of any Oracle object from DBMS_METADATA.GET_DDL, and applies only when
 * the configured storage option scope is ALL. For each object type, the first five calls query
 * their own DDL. Later calls fetch the DDL for a whole schema in one query and cache it in the
 * snapshot's scratch data, so the cache and counter live as long as the snapshot.
 * extractStorageOptions keeps the text after the parenthesised column list, and appendData formats
 * query rows for the subclasses' narrower scopes.
 */
package com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.oracle;

import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.AbstractStorageOptionsHandler;
import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.model.StorageOptionScope;

import java.util.HashMap;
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
import liquibase.util.StringUtil;

public class OracleGenericHandler extends AbstractStorageOptionsHandler {

    @Override
    public boolean supports(Database database, DatabaseObject foundObject) {
        if (!(database instanceof OracleDatabase)) {
            return false;
        }
        // The comparison ignores case, and any scope other than ALL is left to the table and index
        // subclasses.
        return StorageOptionScope.ALL.toString().equalsIgnoreCase(configuration.getStorageOptionScope());
    }

    @Override
    public void handle(StringBuilder storageOptions, DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        final Database database = snapshot.getDatabase();
        // The key includes the schema, so each schema gets its own cache map; a null schema yields
        // a key ending in "-null".
        String cacheKey = "storageOptions-" + foundObject.getClass().getSimpleName() + "-" + (foundObject.getSchema() == null ? null : foundObject.getSchema().toCatalogAndSchema().customize(database).toString());
        // The counter is per object type and is shared across all schemas of the snapshot.
        String queryCountKey = "storageOptions-" + foundObject.getClass().getSimpleName() + "-queryCount";
        Map<String, Map> cache = (Map<String, Map>) snapshot.getScratchData(cacheKey);
        Integer queryCount = (Integer) snapshot.getScratchData(queryCountKey);
        if (queryCount == null) {
            queryCount = 0;
        }
        if (cache == null) {
            cache = new HashMap<>();
            snapshot.setScratchData(cacheKey, cache);
        }
        // The first five objects of a type are queried one by one, after that the DDL of the whole schema is fetched at once
        boolean bulkQuery;
        // The counter stops at 5. Calls 1 to 5 raise it from 1 to 5 and query singly, and the
        // sixth and later calls see 5 and take the bulk path.
        if (queryCount < 5) {
            bulkQuery = false;
            queryCount += 1;
        } else {
            bulkQuery = true;
        }
        snapshot.setScratchData(queryCountKey, queryCount);
        String upperCaseTypeName = foundObject.getClass().getSimpleName().toUpperCase();
        // The bulk query needs a schema for its OWNER filter; without one, the single-object path
        // is used even past the threshold.
        if (bulkQuery && foundObject.getSchema() != null) {

            // Within the schema cache, entries are keyed by class name, so each type's bulk query
            // runs at most once per schema.
            Map typeCache = cache.get(foundObject.getClass().getName());
            if (typeCache == null) {
                typeCache = new HashMap();
                // Builds the view and column names from the type, e.g. INDEX becomes ALL_INDEXES
                // with INDEX_NAME and TABLE becomes ALL_TABLES with TABLE_NAME. Names starting
                // with BIN$ (recycle bin) or SYS_IOT_OVER are excluded.
                String sql = "SELECT OWNER, " + upperCaseTypeName + "_NAME AS OBJECT_NAME, DBMS_METADATA.GET_DDL('" + upperCaseTypeName + "', " + upperCaseTypeName + "_NAME, OWNER) AS DDL FROM ALL_" + upperCaseTypeName + (upperCaseTypeName.equals("INDEX") ? "ES" : "S") + " WHERE OWNER='" + foundObject.getSchema().getCatalogName().toUpperCase() + "' AND TABLE_NAME not like 'BIN$%' AND TABLE_NAME not like 'SYS_IOT_OVER%'";
                // The DROPPED filter is added only for indexes.
                if (upperCaseTypeName.equals("INDEX")) {
                    sql += " " + "AND (DROPPED IS NULL OR DROPPED='NO')";
                }
                List<Map<String, ?>> ddl = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database).queryForList(new RawSqlStatement(sql));
                for (Map<String, ?> row : ddl) {
                    // Cache keys have the form "OWNER-NAME" and are looked up below with the
                    // upper-cased catalog name and the object name as given.
                    typeCache.put(row.get("OWNER") + "-" + row.get("OBJECT_NAME"), row.get("DDL"));
                }
                cache.put(foundObject.getClass().getName(), typeCache);
            }
            String options = extractStorageOptions((String) typeCache.get(foundObject.getSchema().getCatalogName().toUpperCase() + "-" + foundObject.getName()));
            if (options != null) {
                storageOptions.append(options);
            }
        } else {
            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
            if ("TABLE".equals(upperCaseTypeName)) {
                // Turns off constraint output for the session transform, so the table DDL tail
                // carries physical attributes rather than constraint clauses.
                String setConstraintSQL = "BEGIN dbms_metadata.set_transform_param (dbms_metadata.session_transform, 'CONSTRAINTS', false); END;";
                RawSqlStatement setConstraintSQLStatement = new RawSqlStatement(setConstraintSQL);
                executor.update(setConstraintSQLStatement);
            }
            // The owner argument is spliced in by replacing the suffix, e.g. GET_DDL('TABLE','T')
            // FROM DUAL becomes GET_DDL('TABLE','T', 'APP') FROM DUAL.
            String sql = "SELECT DBMS_METADATA.GET_DDL('" + upperCaseTypeName + "','" + foundObject.getName() + "') FROM DUAL";
            if (foundObject.getSchema() != null) {
                sql = sql.replace("') FROM DUAL", "', '" + foundObject.getSchema().getCatalogName().toUpperCase() + "') FROM DUAL");
            }
            String options = extractStorageOptions(executor.queryForObject(new RawSqlStatement(sql), String.class));
            if (options != null) {
                storageOptions.append(options);
            }
        }
    }

    /**
     * Example: "CREATE TABLE T (A NUMBER(10)) PCTFREE 10\n  TABLESPACE USERS;" becomes "PCTFREE 10
     * TABLESPACE USERS". Whitespace is collapsed, " COMPUTE STATISTICS " is removed when
     * whitespace surrounds it, and a trailing ";" is dropped. An empty remainder becomes null.
     */
    protected String extractStorageOptions(String ddl) {
        return StringUtil.trimToNull(ddl.substring(findClosingParenLocation(ddl))
            .replace("\n", " ")
            .replaceAll("\\s+", " ")
            .trim()
            .replaceAll("\\s+COMPUTE STATISTICS\\s+", " ")
            .replaceFirst(";$", ""));
    }

    /**
     * Returns the position just past the parenthesis that balances the first '('. For "(A
     * NUMBER(10))" the count goes 1, 2, 1, 0, so the result is the index after the final ')'. The
     * DDL must contain a balanced '('.
     */
    private int findClosingParenLocation(String ddl) {
        boolean foundOne = false;
        int count = 0;
        int index = 0;
        while (!foundOne || count > 0) {
            if (ddl.charAt(index) == '(') {
                count++;
                foundOne = true;
            } else if (ddl.charAt(index) == ')') {
                count--;
            }
            index++;
        }
        return index;
    }

    /**
     * Skips null keys and values, and starts on a new line when the builder already holds text.
     * Each pair is written as KEY "value" followed by two spaces, e.g. TABLESPACE "USERS"  .
     */
    protected void appendData(StringBuilder stringBuilderStorageOption, List<Map<String, ?>> storageOptionMapResult) {
        if (storageOptionMapResult == null || storageOptionMapResult.isEmpty()) {
            return;
        }

        if (stringBuilderStorageOption.length() != 0) {
            stringBuilderStorageOption.append("\n");
        }

        for (Map<String, ?> storageOptionEntry : storageOptionMapResult) {
            for (Map.Entry<String, ?> pair : storageOptionEntry.entrySet()) {
                if (pair.getKey() == null || pair.getValue() == null) {
                    continue;
                }

                stringBuilderStorageOption.append(pair.getKey());
                stringBuilderStorageOption.append(" ");
                stringBuilderStorageOption.append("\"").append(pair.getValue()).append("\"");
                stringBuilderStorageOption.append("  ");
            }
        }
    }
}
