/*
 * Runs a raw SQL query through the current Scope's jdbc executor for a snapshot's database. The
 * rows are cached in the snapshot's scratch data only when the query spans schemas.
 */
package com.dradedex.liquibase.ext.util;

import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawSqlStatement;

public class CachedQueryUtil {

    public static List<Map<String, ?>> queryIfNotCached(boolean sqlCrossesSchemas, String sql, String scratchKey, DatabaseSnapshot snapshot) throws DatabaseException {
        List<Map<String, ?>> rows;
        if (sqlCrossesSchemas) {
            // Cross-schema results are shared by key for the whole snapshot, so later calls with
            // the same key reuse the rows even if sql differs. A null result leaves nothing
            // cached, so the query runs again next time.
            rows = (List<Map<String, ?>>) snapshot.getScratchData(scratchKey);
            if (rows == null) {
                rows = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", snapshot.getDatabase()).queryForList(new RawSqlStatement(sql));
                snapshot.setScratchData(scratchKey, rows);
            }
        } else {
            rows = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", snapshot.getDatabase()).queryForList(new RawSqlStatement(sql));
        }

        return rows;
    }
}
