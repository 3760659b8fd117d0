package com.dradedex.liquibase.ext.storedlogic.storedproc;

import com.dradedex.liquibase.ext.storedlogic.AbstractStoredDatabaseLogicSnapshotGenerator;

import liquibase.database.Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;

/**
 * Snapshots stored procedures with the base's SQL (Oracle, SQL Server, DB2, EDB). MySQL reads
 * the body with SHOW CREATE PROCEDURE (columns Procedure and Create Procedure) and PostgreSQL
 * through PostgresStoredProcedureSnapshotGenerator.
 */
public class StoredProcedureSnapshotGenerator extends AbstractStoredDatabaseLogicSnapshotGenerator {

    public StoredProcedureSnapshotGenerator() {
        super(StoredProcedure.class, new Class[]{Schema.class});
    }

    @Override
    protected String getObjectType(Database database) {
        return "PROCEDURE";
    }

    @Override
    protected StoredDatabaseLogic<?> createReturnObject() {
        return new StoredProcedure();
    }

    @Override
    protected String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) throws DatabaseException {
        if (database instanceof MySQLDatabase) {
            return "SHOW CREATE PROCEDURE " + database.escapeObjectName(example.getSchema().getCatalogName(), null, example.getName(), StoredProcedure.class);
        }
        if (isPostgres(database)) {
            return new PostgresStoredProcedureSnapshotGenerator().getSnapshotObjectSql(example, database);
        }
        return super.getSnapshotObjectSql(example, database);
    }

    @Override
    protected String getAddToSql(Schema schema, Database database) throws DatabaseException {
        if (isPostgres(database)) {
            return new PostgresStoredProcedureSnapshotGenerator().getAddToSql(schema, database);
        }
        return super.getAddToSql(schema, database);
    }

    /**
     * On PostgreSQL the schema's name, then the procedure's name, are the query's parameters; on
     * Db2 for z/OS the schema's catalog name, then the procedure's name.
     */
    @Override
    protected SqlStatement toStatement(String sql, DatabaseObject object, Database database) {
        if (isPostgres(database)) {
            return object instanceof Schema ? new RawParameterizedSqlStatement(sql, object.getName())
                    : new RawParameterizedSqlStatement(sql, object.getSchema().getName(), object.getName());
        }
        if (database instanceof Db2zDatabase) {
            return toDb2zRoutineStatement(sql, object);
        }
        return super.toStatement(sql, object, database);
    }

    /**
     * PostgreSQL proper; EDB keeps the base's ALL_OBJECTS queries.
     */
    protected static boolean isPostgres(Database database) {
        return database instanceof PostgresDatabase && !(database instanceof EnterpriseDBDatabase);
    }
}
