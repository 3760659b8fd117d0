/*
 * Builds the Postgres storage-clause text for a snapshotted table or index, using the relation's
 * reloptions, OIDS flag and tablespace from the system catalogs.
 * populateStorageOptionsAndTablespace fetches one catalog row through a per-schema cache kept in
 * the snapshot's scratch data, asks the subclass's withClause for the WITH part, and appends that
 * with any TABLESPACE clause to the caller's builder. isBulkSnapshot decides whether the catalog
 * query reads just the requested relation or every matching relation in the schema. The static
 * helpers build cache keys, join clauses and quote SQL literals.
 */
package com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.postgres;

import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.AbstractStorageOptionsHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.Scope;
import liquibase.logging.Logger;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Index;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.util.StringUtil;

public abstract class AbstractPostgresStorageOptionsHandler extends AbstractStorageOptionsHandler {

    protected Logger logger = Scope.getCurrentScope().getLog(AbstractPostgresStorageOptionsHandler.class);

    /**
     * A snapshot holding more tables plus indexes than this is treated as bulk, so the whole
     * schema is read in one query instead of one query per object.
     */
    private static final int SINGLE_OBJECT_SNAPSHOT_THRESHOLD = 5;

    /**
     * Appends nothing when no catalog row matches, and adds the newline separator only when there
     * is new text and the builder already holds text, such as a PARTITION BY line. For example,
     * options "fillfactor=70" and tablespace "fast" add "WITH (fillfactor=70)\nTABLESPACE fast" in
     * the table handler.
     */
    protected void populateStorageOptionsAndTablespace(StringBuilder storageOptions, DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        Map<String, ?> relationData = fetchRelationData(foundObject, snapshot);
        if (relationData == null) {
            return;
        }

        String withClause = withClause((String) relationData.get("STORAGE_OPTIONS"), (Boolean) relationData.get("HAS_OIDS"));
        String tablespaceClause = tablespaceClause((String) relationData.get("TABLESPACE_NAME"));

        String result = joinNonEmpty("\n", withClause, tablespaceClause);
        if (StringUtil.isNotEmpty(result) && storageOptions.length() > 0) {
            storageOptions.append("\n");
        }

        storageOptions.append(result);
    }

    private Map<String, ?> fetchRelationData(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        // The key embeds the schema, so each schema has its own relation-name to row map for the
        // life of the snapshot.
        String key = key("storageOptions", "with", foundObject.getSchema(), "index-and-table");
        Map<String, Map<String, ?>> cache = (Map) snapshot.getScratchData(key);
        if (cache == null) {
            cache = new HashMap<>();
            snapshot.setScratchData(key, cache);
        }

        // A cache miss always reaches the query below, even when an earlier bulk query already
        // read this schema.
        final Map<String, ?> relationData = cache.get(foundObject.getName());
        if (relationData != null) {
            return relationData;
        }

        Database database = snapshot.getDatabase();
        int databaseVersion = database.getDatabaseMajorVersion();
        // The relhasoids column is only selected for major versions below 12, so on newer servers
        // HAS_OIDS is absent from each row and withClause receives null.
        boolean isOidsSupported = databaseVersion < 12;

        // relkind 'r', 'p', 'i' and 'I' are ordinary tables, partitioned tables, indexes and partitioned indexes.
        String tablespaceAndStorageOptionsSql = "select c.relname as REL_NAME, c.relkind as REL_TYPE, "
            + (isOidsSupported ? "c.relhasoids as HAS_OIDS, " : "")
            + "t.spcname as TABLESPACE_NAME, "
            + "pg_catalog.array_to_string(c.reloptions, ', ') as STORAGE_OPTIONS "
            + "from pg_class c "
            + "join pg_namespace ns on ns.oid = c.relnamespace "
            + "left join pg_tablespace t on t.oid = c.reltablespace "
            + "where c.relkind in ('r', 'p', 'i', 'I') "
            + "and ns.nspname = " + quoteSchemaOrDefault(foundObject.getSchema());

        if (!isBulkSnapshot(snapshot)) {
            tablespaceAndStorageOptionsSql += " and c.relname = " + quote(foundObject.getName());
        }

        List<Map<String, ?>> storageOptionMapResult = Scope.getCurrentScope().getSingleton(ExecutorService.class)
            .getExecutor("jdbc", snapshot.getDatabase())
            .queryForList(new RawSqlStatement(tablespaceAndStorageOptionsSql));

        // Null means no relation of this name and kind exists in the schema, so the caller adds no
        // clause.
        if (storageOptionMapResult == null || storageOptionMapResult.isEmpty()) {
            return null;
        }

        // Every returned row is cached, so after a bulk query later objects in the same schema are
        // served from the map without another query.
        for (Map<String, ?> tableRow : storageOptionMapResult) {
            String tableName = (String) tableRow.get("REL_NAME");
            cache.put(tableName, tableRow);
        }

        return cache.get(foundObject.getName());
    }

    private String tablespaceClause(String tablespaceName) {
        if (StringUtil.isNotEmpty(tablespaceName)) {
            return "TABLESPACE " + tablespaceName;
        }
        return "";
    }

    protected abstract String withClause(String storageOptions, Boolean hasOids);

    /**
     * Counts the tables and indexes of all schemas already in the snapshot. For example, 3 tables
     * and 3 indexes give 6, which is above 5 and so counts as bulk, while no schemas always gives
     * false.
     */
    protected static boolean isBulkSnapshot(DatabaseSnapshot snapshot) {
        Set<Schema> schemas = snapshot.get(Schema.class);
        if (count(schemas) > 0) {
            int objectCount = 0;
            for (Schema schema : schemas) {
                objectCount += count(schema.getDatabaseObjects(Table.class));
                objectCount += count(schema.getDatabaseObjects(Index.class));
            }
            if (objectCount > SINGLE_OBJECT_SNAPSHOT_THRESHOLD) {
                return true;
            }
        }
        return false;
    }

    protected static int count(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    /**
     * Each part is appended by its string form followed by "-". For example, key("storageOptions",
     * "partition", s) yields "storageOptions:partition-" plus s's string form plus "-".
     */
    protected static String key(String type, Object... parts) {
        StringBuilder key = new StringBuilder(type).append(":");
        for (Object part : parts) {
            key.append(part).append("-");
        }
        return key.toString();
    }

    /**
     * Skips null and empty elements, so no separator is doubled or left at either end. For
     * example, ("\n", "", "TABLESPACE x") gives "TABLESPACE x".
     */
    protected static String joinNonEmpty(String separator, String... elements) {
        StringBuilder result = new StringBuilder();
        for (String element : elements) {
            if (StringUtil.isNotEmpty(element)) {
                if (result.length() != 0) {
                    result.append(separator);
                }
                result.append(element);
            }
        }
        return result.toString();
    }

    protected static String quoteSchemaOrDefault(Schema schema) {
        // A missing schema or schema name falls back to the literal 'public'.
        if (schema == null || StringUtil.isEmpty(schema.getName())) {
            return "'public'";
        }
        return quote(schema.getName());
    }

    /**
     * Produces a single-quoted SQL literal with embedded quotes doubled, so o'brien becomes
     * 'o''brien'. A name that already starts and ends with a quote is returned as is, and an empty
     * name throws.
     */
    protected static String quote(String name) {
        if (StringUtil.isEmpty(name)) {
            throw new IllegalArgumentException("Require valid object name, got null");
        }
        if (name.startsWith("'") && name.endsWith("'")) {
            return name;
        }
        return String.format("'%s'", name.replace("'", "''"));
    }

}
