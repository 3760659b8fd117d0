/*
 * Produces Postgres table storage text: a PARTITION BY line, then the WITH and TABLESPACE lines
 * from the parent class, each on its own line in the shared builder. Partition keys come from
 * pg_partitioned_table through a per-schema scratch-data cache that is separate from the relation
 * cache. withClause merges the reloptions list with the OIDS flag when the server reports it.
 */
package com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.postgres;

import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.model.StorageOptionScope;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.Scope;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Table;
import liquibase.util.StringUtil;

public class PostgresTableStorageOptionsHandler extends AbstractPostgresStorageOptionsHandler {

    @Override
    public boolean supports(Database database, DatabaseObject foundObject) {
        if (database instanceof PostgresDatabase && foundObject instanceof Table) {
            // The handler applies only when the configured storage-option scope equals "all",
            // ignoring case.
            return StorageOptionScope.ALL.toString().equalsIgnoreCase(configuration.getStorageOptionScope());
        }
        return false;
    }

    @Override
    public void handle(StringBuilder storageOptions, DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        // The partition line is written first, so the parent's WITH/TABLESPACE text is placed
        // after it with a newline.
        populatePartitionInfo(storageOptions, foundObject, snapshot);
        populateStorageOptionsAndTablespace(storageOptions, foundObject, snapshot);
    }

    protected void populatePartitionInfo(StringBuilder storageOptions, DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        // The pg_partitioned_table catalog used here only exists from Postgres 10, so earlier
        // servers get no partition line.
        if (snapshot.getDatabase().getDatabaseMajorVersion() < 10) {
            return;
        }

        Map<String, ?> tableData = fetchPartitionData(foundObject, snapshot);
        if (tableData == null) {
            return;
        }

        String partitionExp = (String) tableData.get("PARTITION_EXP");
        if (StringUtil.isNotEmpty(partitionExp)) {
            if (storageOptions.length() > 0) {
                storageOptions.append("\n");
            }
            // For example, a key definition of "RANGE (created_at)" becomes "PARTITION BY RANGE
            // (created_at)".
            storageOptions.append("PARTITION BY " + partitionExp);
        }
    }

    private Map<String, ?> fetchPartitionData(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        String key = key("storageOptions", "partition", foundObject.getSchema());
        Map<String, Map<String, ?>> cache = (Map<String, Map<String, ?>>) snapshot.getScratchData(key);
        if (cache == null) {
            cache = new HashMap<>();
            snapshot.setScratchData(key, cache);
        }

        final Map<String, ?> partitionData = cache.get(foundObject.getName());
        if (partitionData != null) {
            return partitionData;
        }

        // Only partitioned tables have rows here, so an ordinary table gets null and no PARTITION
        // BY line.
        String partitionDataSql = "select c.oid as TABLE_ID, c.relname as TABLE_NAME, "
                + "pg_catalog.pg_get_partkeydef(p.partrelid) as PARTITION_EXP "
                + "from pg_partitioned_table p "
                + "join pg_class c on p.partrelid = c.oid "
                + "join pg_namespace ns on ns.oid = c.relnamespace "
                + "where ns.nspname = " + quoteSchemaOrDefault(foundObject.getSchema());

        if (!isBulkSnapshot(snapshot)) {
            partitionDataSql += " and c.relname = " + quote(foundObject.getName());
        }

        List<Map<String, ?>> tablePartitionMapResult = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                .getExecutor("jdbc", snapshot.getDatabase())
                .queryForList(new RawSqlStatement(partitionDataSql));

        if (tablePartitionMapResult == null || tablePartitionMapResult.isEmpty()) {
            return null;
        }

        for (Map<String, ?> tableRow : tablePartitionMapResult) {
            String tableName = (String) tableRow.get("TABLE_NAME");
            cache.put(tableName, tableRow);
        }

        return cache.get(foundObject.getName());
    }

    @Override
    protected String withClause(String storageOptions, Boolean hasOids) {
        String storageOptionsList = storageOptions;
        // Append the OIDS setting only when the options don't already contain one
        if (hasOids != null && StringUtil.isNotEmpty(storageOptions) && !storageOptions.matches("(?i).*OIDS\\s*=\\s*(TRUE|FALSE).*")) {
            storageOptionsList = storageOptions + ", OIDS = " + hasOids;
        }

        if (StringUtil.isNotEmpty(storageOptionsList)) {
            return String.format("WITH (%s)", storageOptionsList);
        }
        // With no reloptions, only the flag is written: true gives "WITH OIDS" and false "WITHOUT
        // OIDS". On version 12 and later the flag is null, so an empty result is possible.
        if (hasOids != null) {
            return String.format("%s OIDS", hasOids ? "WITH" : "WITHOUT");
        }

        return "";
    }

}
