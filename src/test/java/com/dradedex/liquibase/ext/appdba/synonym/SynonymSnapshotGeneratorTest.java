/*
 * Calls SynonymSnapshotGenerator directly on an offline Oracle database, with a recording executor
 * that returns one prepared row. It checks the generator's priority, the query and bind values it
 * sends, and how the row is mapped onto the returned Synonym, for both a private and a public
 * lookup.
 */
package com.dradedex.liquibase.ext.appdba.synonym;

import static com.dradedex.liquibase.ext.appdba.StandInClients.offline;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.appdba.StandInClients.RecordingExecutor;

import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.EmptyDatabaseSnapshot;
import org.junit.jupiter.api.Test;

class SynonymSnapshotGeneratorTest {

    @Test
    void licenceCheckRefusesAndBehindItTheOracleQueryBuildsTheSynonym() throws Exception {
        Database db = offline("offline:oracle");
        SynonymSnapshotGenerator generator = new SynonymSnapshotGenerator();
        // A priority of -1 means Liquibase will not pick this generator here, so the test calls
        // snapshotObject itself.
        assertEquals(-1, generator.getPriority(Synonym.class, db));

        RecordingExecutor jdbc = new RecordingExecutor();
        Scope.getCurrentScope().getSingleton(ExecutorService.class).setExecutor("jdbc", db, jdbc);
        try {
            // The keys are the query's column aliases; OBJECT_CATALOG_NAME becomes the catalog of
            // the found synonym's object schema.
            jdbc.maps = List.of(Map.of("SYNONYM_SCHEMA_NAME", "APP", "SYNONYM_NAME", "EMP_SYN",
                    "OBJECT_CATALOG_NAME", "HR", "OBJECT_NAME", "EMPLOYEES"));
            Synonym example = new Synonym("APP", "APP", "EMP_SYN").setPrivate(true);

            Synonym found = (Synonym) generator.snapshotObject(example, new EmptyDatabaseSnapshot(db));
            assertTrue(jdbc.sql.get(0).startsWith("SELECT NULL AS SYNONYM_CATALOG_NAME, OWNER AS SYNONYM_SCHEMA_NAME"), jdbc.sql.get(0));
            // The binds are the owner first and then the synonym name.
            assertEquals(List.of("APP", "EMP_SYN"), jdbc.parameters.get(0));
            assertEquals("APP.EMP_SYN", found.toString());
            assertEquals("HR", found.getObjectSchema().getCatalogName());
            assertEquals("EMPLOYEES", found.getObjectName());
            assertTrue(found.isPrivate());

            // a public synonym is looked up under PUBLIC and has no schema
            generator.snapshotObject(new Synonym(null, null, "EMP_PUB"), new EmptyDatabaseSnapshot(db));
            // A synonym with a null schema is looked up with PUBLIC as its owner.
            assertEquals(List.of("PUBLIC", "EMP_PUB"), jdbc.parameters.get(1));
        } finally {
            // Clearing in finally means that later code gets the normal executor back for db even
            // when an assertion fails.
            Scope.getCurrentScope().getSingleton(ExecutorService.class).clearExecutor("jdbc", db);
        }
    }
}
