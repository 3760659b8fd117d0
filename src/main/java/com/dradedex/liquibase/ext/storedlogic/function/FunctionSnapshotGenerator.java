/*
 * Snapshots functions by plugging into the shared stored-logic snapshot base. The base drives the
 * query and the object building, while this subclass supplies the object type, the Function
 * instance to fill and the routing for each database. PostgreSQL, but not EDB, is delegated in
 * both addTo and the object build. MySQL is delegated only in the build and in its query text, and
 * Db2 for z/OS only in how the query becomes a statement.
 */
package com.dradedex.liquibase.ext.storedlogic.function;

import com.dradedex.liquibase.ext.storedlogic.AbstractStoredDatabaseLogicSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.mysql.MySQLFunctionSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.postgres.PostgresFunctionSnapshotGenerator;

import liquibase.database.Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.SqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;

/**
 * Snapshots functions with the base's SQL (Oracle, SQL Server, DB2, EDB). MySQL and MariaDB read
 * the body with SHOW CREATE FUNCTION through MySQLFunctionSnapshotGenerator; PostgreSQL goes to
 * PostgresFunctionSnapshotGenerator.
 */
public class FunctionSnapshotGenerator extends AbstractStoredDatabaseLogicSnapshotGenerator {

    public FunctionSnapshotGenerator() {
        // Registers the generator for Function objects and for adding functions to Schema
        // snapshots.
        super(Function.class, new Class[]{Schema.class});
    }

    @Override
    protected String getObjectType(Database database) {
        return "FUNCTION";
    }

    @Override
    protected StoredDatabaseLogic<?> createReturnObject() {
        return new Function();
    }

    @Override
    protected void addTo(DatabaseObject databaseObject, DatabaseSnapshot snapshot) throws DatabaseException {
        // Delegates to a new PostgresFunctionSnapshotGenerator for PostgreSQL. Every other
        // database uses the base's addTo.
        if (isPostgres(snapshot.getDatabase())) {
            new PostgresFunctionSnapshotGenerator().addTo(databaseObject, snapshot);
        } else {
            super.addTo(databaseObject, snapshot);
        }
    }

    @Override
    protected StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> example) throws DatabaseException {
        if (isPostgres(database)) {
            return new PostgresFunctionSnapshotGenerator().performSnapshotAndBuildStoredObject(database, example);
        }
        // MySQLDatabase also covers MariaDB, whose Liquibase database class extends it.
        if (database instanceof MySQLDatabase) {
            return new MySQLFunctionSnapshotGenerator().performSnapshotAndBuildStoredObject(database, example);
        }
        return super.performSnapshotAndBuildStoredObject(database, example);
    }

    @Override
    protected String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) throws DatabaseException {
        if (database instanceof MySQLDatabase) {
            // On MySQL the catalog is the database, so the catalog qualifies the name and the
            // schema is passed as null. For example, catalog shop and function total give SHOW
            // CREATE FUNCTION shop.total, escaped by MySQL's rules.
            return "SHOW CREATE FUNCTION " + database.escapeObjectName(example.getSchema().getCatalogName(), null, example.getName(), Function.class);
        }
        return super.getSnapshotObjectSql(example, database);
    }

    /**
     * On Db2 for z/OS the schema's catalog name, then the function's name, are the query's
     * parameters.
     */
    @Override
    protected SqlStatement toStatement(String sql, DatabaseObject object, Database database) {
        if (database instanceof Db2zDatabase) {
            return toDb2zRoutineStatement(sql, object);
        }
        return super.toStatement(sql, object, database);
    }

    private static boolean isPostgres(Database database) {
        // EnterpriseDBDatabase extends PostgresDatabase, so the extra check keeps EDB on the base
        // snapshot path instead of the PostgreSQL one.
        return database instanceof PostgresDatabase && !(database instanceof EnterpriseDBDatabase);
    }
}
