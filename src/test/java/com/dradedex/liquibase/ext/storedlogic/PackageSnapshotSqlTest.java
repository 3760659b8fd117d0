package com.dradedex.liquibase.ext.storedlogic;

import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackage;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackageBody;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.PackageBodySnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.PackageSnapshotGenerator;

import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.structure.core.Schema;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The SQL the package and package-body snapshots run on Oracle and DB2 (neither runs here), behind
 * the licence check.
 */
class PackageSnapshotSqlTest {

    @Test
    void packageAndPackageBodySqlForOracleAndDb2() throws Exception {
        Database oracle = DatabaseFactory.getInstance().openDatabase("offline:oracle", null, null, null, new ClassLoaderResourceAccessor());
        Database db2 = DatabaseFactory.getInstance().openDatabase("offline:db2?version=11.5", null, null, null, new ClassLoaderResourceAccessor());
        AbstractStoredDatabaseLogicSnapshotGenerator packages = new PackageSnapshotGenerator();
        AbstractStoredDatabaseLogicSnapshotGenerator bodies = new PackageBodySnapshotGenerator();
        assertEquals(SnapshotGenerator.PRIORITY_NONE, packages.getPriority(DatabasePackage.class, oracle), "licence check refuses");

        Schema schema = new Schema("STOREDLOGIC_S", "STOREDLOGIC_S");
        DatabasePackage pkg = new DatabasePackage().setName("STOREDLOGIC_PKG").setSchema(schema);
        DatabasePackageBody body = new DatabasePackageBody().setName("STOREDLOGIC_PKG").setSchema(schema);

        assertEquals("select OBJECT_NAME, STATUS, TEXT AS OBJECT_BODY from ALL_OBJECTS left outer join ALL_SOURCE on object_name=name and object_type=type "
                + "and all_source.owner=all_objects.owner where object_type='PACKAGE' and all_objects.owner='STOREDLOGIC_S' order by ALL_SOURCE.LINE", packages.getAddToSql(schema, oracle));
        assertEquals("select OBJECT_NAME, STATUS, TEXT AS OBJECT_BODY from ALL_OBJECTS left outer join ALL_SOURCE on object_name=name and object_type=type "
                + "and all_source.owner=all_objects.owner where object_type='PACKAGE BODY' and object_name='STOREDLOGIC_PKG' and all_objects.owner='STOREDLOGIC_S' order by ALL_SOURCE.LINE",
                bodies.getSnapshotObjectSql(body, oracle));

        assertEquals("select object_name from all_objects where object_type='PACKAGE' and object_schema='STOREDLOGIC_S'", packages.getAddToSql(schema, db2));
        assertEquals("select OBJECT_NAME, STATUS, TEXT AS OBJECT_BODY from ALL_OBJECTS left outer join ALL_SOURCE on object_name=name and object_type=type "
                + "and all_source.schema=all_objects.object_schema where object_type='PACKAGE' and object_name='STOREDLOGIC_PKG' and all_objects.object_schema='STOREDLOGIC_S'",
                packages.getSnapshotObjectSql(pkg, db2));
        assertEquals("SELECT NAME AS OBJECT_NAME FROM ALL_SOURCE WHERE TYPE='PACKAGE BODY' AND SCHEMA='STOREDLOGIC_S'", bodies.getAddToSql(schema, db2));
        assertEquals("select NAME AS OBJECT_NAME, NULL AS CREATED, NULL AS LAST_MODIFIED, 'VALID' as STATUS, TEXT AS OBJECT_BODY from ALL_SOURCE "
                + "where type='PACKAGE BODY' and name='STOREDLOGIC_PKG' and schema='STOREDLOGIC_S'", bodies.getSnapshotObjectSql(body, db2));
    }
}
