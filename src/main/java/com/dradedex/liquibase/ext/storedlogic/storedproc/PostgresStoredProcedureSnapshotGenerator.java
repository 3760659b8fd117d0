package com.dradedex.liquibase.ext.storedlogic.storedproc;

import liquibase.database.Database;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;

/**
 * PostgreSQL (11 and later) procedures from pg_proc (prokind 'p'), with pg_get_functiondef as
 * body; the schema's and the procedure's names are bound as parameters. Reached through
 * StoredProcedureSnapshotGenerator, so its own priority is -1.
 */
public class PostgresStoredProcedureSnapshotGenerator extends StoredProcedureSnapshotGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        return PRIORITY_NONE;
    }

    @Override
    public String getAddToSql(Schema schema, Database database) {
        return "select pp.proname AS " + OBJECT_NAME_FIELD + ", pg_get_functiondef(pp.oid) AS " + OBJECT_BODY_FIELD
                + ", 'VALID' AS " + STATUS_FIELD
                + " from pg_proc pp join pg_namespace pn on (pp.pronamespace = pn.oid)"
                + " where pp.prokind = 'p' and pn.nspname = ?";
    }

    @Override
    public String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) {
        return getAddToSql(example.getSchema(), database)
                + " and pp.proname = ? order by pp.oid";
    }
}
