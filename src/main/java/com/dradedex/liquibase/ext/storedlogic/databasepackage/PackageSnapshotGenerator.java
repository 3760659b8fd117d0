/*
 * Snapshots package specifications as DatabasePackage objects under a schema, passing the object
 * type PACKAGE to the inherited queries. It answers only for Oracle and DB2, excluding
 * Db2zDatabase and DB2 major version 9, which is the same gate as the package body generator.
 * Unlike that generator, it keeps the inherited SQL for DB2 too.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import com.dradedex.liquibase.ext.storedlogic.AbstractStoredDatabaseLogicSnapshotGenerator;

import liquibase.database.Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;

public class PackageSnapshotGenerator extends AbstractStoredDatabaseLogicSnapshotGenerator {

    public PackageSnapshotGenerator() {
        super(DatabasePackage.class, new Class[]{Schema.class});
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType,
            Database database) {
        // A DatabaseException from the version lookup is swallowed, so a DB2 database of unknown
        // version falls through to the database type check.
        try {
            if (database instanceof Db2zDatabase) {
                return PRIORITY_NONE;
            } else if ((database instanceof DB2Database) && (database.getDatabaseMajorVersion() == 9)) {
                return PRIORITY_NONE;
            }
        } catch (DatabaseException e) {
        }
        if (!(database instanceof OracleDatabase) && !(database instanceof DB2Database)) {
            return PRIORITY_NONE;
        }
        return super.getPriority(objectType, database);
    }

    @Override
    protected String getObjectType(Database database) {
        return "PACKAGE";
    }

	@Override
	protected StoredDatabaseLogic<DatabasePackage> createReturnObject() {
        return new DatabasePackage();
	}

}
