/*
 * Adds PostgreSQL index storage settings to the snapshot text. The support check accepts Postgres
 * indexes only when the configured scope is "all". handle then runs the shared base routine, which
 * reads the index's pg_class row from a per-schema cache and calls withClause here to build the
 * WITH part before appending TABLESPACE.
 */
package com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.postgres;

import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.model.StorageOptionScope;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Index;
import liquibase.util.StringUtil;

public class PostgresIndexStorageOptionsHandler extends AbstractPostgresStorageOptionsHandler {

    @Override
    public boolean supports(Database database, DatabaseObject foundObject) {
        if (database instanceof PostgresDatabase && foundObject instanceof Index) {
            // Indexes are handled only when the configured scope equals "all", ignoring case.
            // Every other scope skips them.
            return StorageOptionScope.ALL.toString().equalsIgnoreCase(configuration.getStorageOptionScope());
        }
        return false;
    }

    @Override
    public void handle(StringBuilder storageOptions, DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        // Indexes get no PARTITION BY step, so only WITH and TABLESPACE lines can be written.
        populateStorageOptionsAndTablespace(storageOptions, foundObject, snapshot);
    }

    /**
     * hasOids is ignored, since indexes get no OIDS clause.
     */
    @Override
    protected String withClause(String storageOptions, Boolean hasOids) {
        // Null or empty reloptions give "", leaving just a TABLESPACE line or nothing. For
        // example, "fillfactor=70" becomes "WITH (fillfactor=70)".
        if (StringUtil.isNotEmpty(storageOptions)) {
            return String.format("WITH (%s)", storageOptions);
        }
        return "";
    }

}
