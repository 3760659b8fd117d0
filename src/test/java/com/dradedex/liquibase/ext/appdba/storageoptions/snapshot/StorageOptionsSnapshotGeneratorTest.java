/*
 * Snapshots the tables of a local PostgreSQL schema and reads the storageOptions attribute that
 * the extension adds to Table. It checks that the attribute is filled in only when the enable
 * setting is on in the current scope.
 */
package com.dradedex.liquibase.ext.appdba.storageoptions.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.core.Table;
import org.junit.jupiter.api.Test;

class StorageOptionsSnapshotGeneratorTest {

    /**
     * Builds a snapshot of schema appdba_so limited to tables, looks up the named table and
     * returns its storageOptions attribute, which is null when it was not set.
     */
    private static String storageOptions(Database db, String table) throws Exception {
        DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(
                new CatalogAndSchema(null, "appdba_so"), db, new SnapshotControl(db, Table.class));
        return snapshot.get(new Table(null, "appdba_so", table)).getAttribute("storageOptions", String.class);
    }

    @Test
    void snapshotShowsFillfactorAndPartitioningWhenTheSettingIsOn() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
            // One table with a fillfactor storage parameter and one range-partitioned table
            // provide the two clauses the attribute should echo back.
            c.createStatement().execute("DROP SCHEMA IF EXISTS appdba_so CASCADE; CREATE SCHEMA appdba_so;"
                    + "CREATE TABLE appdba_so.appdba_ff (id int) WITH (fillfactor=70);"
                    + "CREATE TABLE appdba_so.appdba_part (id int, d date) PARTITION BY RANGE (d)");
            Database db = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(c));
            // With the setting true in a child scope, the attribute holds the table's WITH clause
            // or PARTITION BY clause as text.
            Scope.child(Map.of("dradedex.liquibase.appdba.storageoptions.enable", "true"), () -> {
                assertEquals("WITH (fillfactor=70)", storageOptions(db, "appdba_ff"));
                assertEquals("PARTITION BY RANGE (d)", storageOptions(db, "appdba_part"));
            });
            // Outside the child scope the setting no longer applies, and the same table is
            // snapshotted with no attribute.
            assertNull(storageOptions(db, "appdba_ff"));
        }
    }
}
