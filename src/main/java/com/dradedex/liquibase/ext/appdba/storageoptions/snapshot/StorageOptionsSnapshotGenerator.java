/*
 * Decides whether storage-option enrichment applies to tables, indexes and primary keys on a given
 * database, then adds a vendor-specific storage clause to each such object that other generators
 * have found. getPriority gates everything on the AppDBA configuration flag and on the database
 * type. shouldAddTo limits enrichment to the three exact types, and addTo hands each found object
 * to the first handler in an ordered list that claims it. Handlers do the querying and the text
 * building, and this generator creates no objects of its own.
 */
package com.dradedex.liquibase.ext.appdba.storageoptions.snapshot;

import com.dradedex.liquibase.ext.appdba.config.AppDBAConfiguration;
import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.StorageOptionsHandler;
import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.db2.Db2IndexHandler;
import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.db2.Db2TableHandler;
import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.db2zos.Db2ZosIndexHandler;
import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.db2zos.Db2ZosTableHandler;
import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.mssql.MSSQLIndexHandler;
import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.mssql.MSSQLTableHandler;
import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.oracle.OracleGenericHandler;
import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.oracle.OracleIndexHandler;
import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.oracle.OracleTableHandler;
import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.postgres.PostgresIndexStorageOptionsHandler;
import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.postgres.PostgresTableStorageOptionsHandler;

import java.util.ArrayList;
import java.util.List;

import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.Scope;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.jvm.JdbcSnapshotGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Table;

public class StorageOptionsSnapshotGenerator extends JdbcSnapshotGenerator {

    /**
     * Filled once in the constructor and scanned in order by addTo. The first handler whose
     * supports returns true wins, so moving an entry changes which handler serves an object that
     * two handlers would both accept.
     */
    private List<StorageOptionsHandler> storageOptionsHandlers = new ArrayList<>();

    public StorageOptionsSnapshotGenerator() {
        // The null first argument names no default type, and the array lists the only types this
        // generator adds to.
        super(null, new Class[]{Table.class, Index.class, PrimaryKey.class});
        storageOptionsHandlers.add(new Db2IndexHandler());
        storageOptionsHandlers.add(new Db2TableHandler());
        storageOptionsHandlers.add(new Db2ZosIndexHandler());
        storageOptionsHandlers.add(new Db2ZosTableHandler());
        storageOptionsHandlers.add(new MSSQLIndexHandler());
        storageOptionsHandlers.add(new MSSQLTableHandler());
        storageOptionsHandlers.add(new OracleGenericHandler());
        storageOptionsHandlers.add(new OracleTableHandler());
        storageOptionsHandlers.add(new OracleIndexHandler());
        storageOptionsHandlers.add(new PostgresTableStorageOptionsHandler());
        storageOptionsHandlers.add(new PostgresIndexStorageOptionsHandler());
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // The configuration is looked up on every call, so a change to the storage-options flag is
        // seen on the next priority query.
        AppDBAConfiguration config = (AppDBAConfiguration) LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class);
        // With the feature off, every type on every database gets PRIORITY_NONE, and a warning is
        // logged only for a Db2zDatabase.
        if (!config.areStorageOptionsEnabled()) {
            if (database instanceof Db2zDatabase) {
                Scope.getCurrentScope().getLog(StorageOptionsSnapshotGenerator.class).warning("Storage options are NOT enabled");
            }
            return PRIORITY_NONE;
        }
        // isAssignableFrom admits subclasses here, while shouldAddTo requires the exact class.
        // Tables and indexes are enabled on Oracle, SQL Server, any DB2 variant and Postgres,
        // primary keys only on SQL Server, and anything else falls through to PRIORITY_NONE.
        if (Table.class.isAssignableFrom(objectType)) {
            if (database instanceof OracleDatabase
                    || database instanceof MSSQLDatabase
                    || database instanceof AbstractDb2Database
                    || database instanceof PostgresDatabase
            ) {
                return super.getPriority(objectType, database);
            }
        }
        else if (Index.class.isAssignableFrom(objectType)) {
            if (database instanceof MSSQLDatabase || database instanceof OracleDatabase
                    || database instanceof AbstractDb2Database
                    || database instanceof PostgresDatabase) {
                return super.getPriority(objectType, database);
            }
        }
        else if (PrimaryKey.class.isAssignableFrom(objectType)) {
            if (database instanceof MSSQLDatabase) {
                return super.getPriority(objectType, database);
            }
        }
        return PRIORITY_NONE;
    }

    @Override
    protected boolean shouldAddTo(Class<? extends DatabaseObject> databaseObjectType, DatabaseSnapshot snapshot) {
        // Exact equality means a subclass of Table, Index or PrimaryKey is not enriched, even when
        // getPriority gave it a priority.
        return databaseObjectType.equals(Table.class)
                || databaseObjectType.equals(Index.class)
                || databaseObjectType.equals(PrimaryKey.class);
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        // Returns null because this generator builds no objects itself; its work happens in addTo.
        return null;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        // System objects are left without storage options.
        if (snapshot.getDatabase().isSystemObject(foundObject)) {
            return;
        }

        // At most one handler runs per object, and if none supports it the object is left
        // unchanged. For an index on a DB2Database, Db2IndexHandler is first in the list and so
        // handles it.
        for (StorageOptionsHandler handler : storageOptionsHandlers) {
            if (handler.supports(snapshot.getDatabase(), foundObject)) {
                handler.addOptions(foundObject, snapshot);
                return;
            }
        }
    }
}
