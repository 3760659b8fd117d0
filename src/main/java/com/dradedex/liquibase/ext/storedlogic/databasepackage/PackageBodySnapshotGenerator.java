/*
 * Snapshots package bodies as DatabasePackageBody objects under a schema, and only for Oracle and
 * DB2. Db2zDatabase and DB2 major version 9 are excluded. For DB2 it replaces the inherited
 * queries with ones that read ALL_SOURCE, while Oracle uses the inherited queries with the object
 * type PACKAGE BODY.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import com.dradedex.liquibase.ext.storedlogic.AbstractStoredDatabaseLogicSnapshotGenerator;

import liquibase.database.Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;

public class PackageBodySnapshotGenerator extends AbstractStoredDatabaseLogicSnapshotGenerator {

    public PackageBodySnapshotGenerator() {
        super(DatabasePackageBody.class, new Class[]{Schema.class});
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType,
            Database database) {
        // If the version lookup throws, the exception is dropped, and the check below still gives
        // any DB2Database the parent's priority.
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
        return "PACKAGE BODY";
    }

	@Override
	protected StoredDatabaseLogic<DatabasePackageBody> createReturnObject() {
        return new DatabasePackageBody();
	}

	@Override
    protected String getSnapshotObjectSql(final StoredDatabaseLogic<?> example,
    	final Database database) throws DatabaseException {

		// The query reads only name and text from ALL_SOURCE; created and last-modified come back
		// NULL, and status is always the literal 'VALID'. The SCHEMA filter is compared with the
		// schema's catalog name, not its schema name.
		if (database instanceof DB2Database) {
			return "select NAME AS OBJECT_NAME, NULL AS CREATED, NULL AS LAST_MODIFIED, " +
				"'VALID' as STATUS, TEXT AS OBJECT_BODY " +
				"from ALL_SOURCE " +
				"where type='" +
				getObjectType(database) +
				"' " +
				"and name='" +
				database.correctObjectName(example.getName(), StoredDatabaseLogic.class) + "' " +
				"and schema='" +
				database.correctObjectName(example.getSchema().getCatalogName(), Catalog.class) + "'";
		}
		return super.getSnapshotObjectSql(example, database);
	}

	@Override
	protected String getAddToSql(final Schema schema, final Database database)
		throws DatabaseException {

		// For DB2, this lists the name of every package body in ALL_SOURCE whose SCHEMA equals the
		// schema's catalog name.
		if (database instanceof DB2Database) {
			return "SELECT NAME AS OBJECT_NAME " +
				"FROM ALL_SOURCE " +
				"WHERE TYPE='" +
				getObjectType(database) +
				"' AND SCHEMA='" +
				database.correctObjectName(schema.getCatalogName(), Catalog.class) + "'";
		}
		return super.getAddToSql(schema, database);
	}

}
