package com.dradedex.liquibase.ext.storedlogic;

import com.dradedex.liquibase.ext.storedlogic.function.Function;
import com.dradedex.liquibase.ext.storedlogic.function.FunctionSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.storedproc.StoredProcedureSnapshotGenerator;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredProcedure;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The storedLogicToExclude setting on the PostgreSQL of this machine (schema sl15_exclude),
 * behind the licence check: the generators' own addTo, as a licensed snapshot or diff calls it.
 */
class StoredLogicExcludeTest {

    @Test
    void excludedTypeIsLeftOutOfTheSnapshot() throws Exception {
        Database database = DatabaseFactory.getInstance().openDatabase("jdbc:postgresql://127.0.0.1:5432/test", "postgres", null, null, new ClassLoaderResourceAccessor());
        try {
            Connection connection = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            connection.createStatement().execute("DROP SCHEMA IF EXISTS sl15_exclude CASCADE; CREATE SCHEMA sl15_exclude;"
                    + " CREATE FUNCTION sl15_exclude.sl15_fn() RETURNS integer LANGUAGE sql AS $$ SELECT 1 $$;"
                    + " CREATE PROCEDURE sl15_exclude.sl15_proc() LANGUAGE sql AS $$ SELECT 1 $$;");
            connection.commit();
            AbstractStoredDatabaseLogicSnapshotGenerator functions = new FunctionSnapshotGenerator();
            assertEquals(SnapshotGenerator.PRIORITY_NONE, functions.getPriority(Function.class, database), "licence check refuses");

            assertEquals("[sl15_fn()]", found(database, functions, Function.class).toString());
            Scope.child(Map.of("dradedex.liquibase.storedlogic.exclude", "function"), () -> {
                assertEquals(List.of(), found(database, functions, Function.class));
                assertEquals("[sl15_proc]", found(database, new StoredProcedureSnapshotGenerator(), StoredProcedure.class).toString());
            });
        } finally {
            database.close();
        }
    }

    private static List<? extends DatabaseObject> found(Database database, AbstractStoredDatabaseLogicSnapshotGenerator generator, Class<? extends DatabaseObject> type) throws Exception {
        DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(new CatalogAndSchema(null, "sl15_exclude"), database,
                new SnapshotControl(database, Schema.class, type));
        Schema schema = snapshot.get(Schema.class).iterator().next();
        generator.addTo(schema, snapshot);
        return schema.getDatabaseObjects(type);
    }
}
