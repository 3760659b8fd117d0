/*
 * Runs a raw SQL query against the snapshot's database and, when the switch is on, keeps the
 * result list in the snapshot's scratch data under the caller's key, so later calls with the same
 * key reuse it instead of querying again.
 */
package com.dradedex.liquibase.ext.storedlogic.util;

import java.util.List;
import java.util.Map;

import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawSqlStatement;

public class CachedQueryUtil {

  public CachedQueryUtil() {
  }

  public static List<Map<String, ?>> queryIfNotCached(boolean querySwitch, String sql, String CACHED_QUERY, DatabaseSnapshot snapshot) throws DatabaseException {
    List<Map<String, ?>> returnList = null;
    if (querySwitch) {
      returnList = (List<Map<String, ?>>) snapshot.getScratchData(CACHED_QUERY);
      // A null entry means nothing is cached yet; an empty result list is not null, so it is
      // cached and reused like any other result.
      if (returnList == null) {
        ExecutorService executorService = ExecutorService.getInstance();
        Executor executor = executorService.getExecutor(snapshot.getDatabase());
        returnList = executor.queryForList(new RawSqlStatement(sql));
        snapshot.setScratchData(CACHED_QUERY, returnList);
      }
    } else {
      // With the switch off, the query runs on every call and the scratch data is neither read nor
      // written.
      ExecutorService executorService = ExecutorService.getInstance();
      Executor executor = executorService.getExecutor(snapshot.getDatabase());
      returnList = executor.queryForList(new RawSqlStatement(sql));
    }

    return returnList;
  }
}
