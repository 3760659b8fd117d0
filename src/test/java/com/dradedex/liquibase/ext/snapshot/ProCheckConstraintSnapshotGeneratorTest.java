/*
 * Feeds a check-constraint snapshot generator two Oracle result rows for one schema and verifies
 * its schema pass. The generator must read the rows with a single query bound to the schema name,
 * keep the named constraint, leave out the NOT NULL one, and map STATUS and VALIDATED onto the
 * disabled and validate flags. A recording executor is registered as the 'jdbc' executor for the
 * database before addTo and removed in finally, so later code gets the normal executor back.
 */
package com.dradedex.liquibase.ext.snapshot;

import static com.dradedex.liquibase.ext.appdba.StandInClients.offline;

import com.dradedex.liquibase.ext.appdba.StandInClients.RecordingExecutor;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraint;

import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.EmptyDatabaseSnapshot;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.structure.core.Schema;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Oracle bulk load (Oracle is not run here) behind the licence check: the schema's check
 * constraints come from one query, fed with the rows Oracle would answer.
 */
class ProCheckConstraintSnapshotGeneratorTest {

    @Test
    void oracleSchemaLoadsAllCheckConstraintsInOneQuery() throws Exception {
        Database oracle = offline("offline:oracle");
        ProCheckConstraintSnapshotGenerator generator = new ProCheckConstraintSnapshotGenerator();
        // PRIORITY_NONE means the factory would not pick this generator for Oracle here; the test
        // still calls it directly below.
        assertEquals(SnapshotGenerator.PRIORITY_NONE, generator.getPriority(CheckConstraint.class, oracle), "licence check refuses");

        RecordingExecutor jdbc = new RecordingExecutor();
        // Each map is one result row keyed by column name, answered to the generator's query; the
        // executor also records the SQL and parameters it receives.
        jdbc.maps = List.of(
                Map.of("OWNER", "SL15", "CONSTRAINT_NAME", "SL15_QTY_POS", "TABLE_NAME", "SL15_ORDER", "SEARCH_CONDITION", "qty > 0",
                        "STATUS", "ENABLED", "VALIDATED", "NOT VALIDATED"),
                Map.of("OWNER", "SL15", "CONSTRAINT_NAME", "SYS_C0015", "TABLE_NAME", "SL15_ORDER", "SEARCH_CONDITION", "\"ID\" IS NOT NULL",
                        "STATUS", "ENABLED", "VALIDATED", "VALIDATED"));
        // Registered on the current scope's ExecutorService, so every 'jdbc' executor lookup for
        // this database gets the recorder until it is cleared.
        Scope.getCurrentScope().getSingleton(ExecutorService.class).setExecutor("jdbc", oracle, jdbc);
        try {
            Schema schema = new Schema("SL15", "SL15");
            DatabaseSnapshot snapshot = new EmptyDatabaseSnapshot(oracle);
            generator.addTo(schema, snapshot);

            // Exactly one execution, bound with the schema name as its only parameter.
            assertEquals(List.of(List.of("SL15")), jdbc.parameters);
            List<CheckConstraint> found = schema.getDatabaseObjects(CheckConstraint.class);
            assertEquals(1, found.size(), "the NOT NULL constraint is left out");
            assertEquals("SL15_QTY_POS", found.get(0).getName());
            assertEquals(List.of("SL15", "SL15_ORDER"), List.of(found.get(0).getTable().getSchema().getName(), found.get(0).getTable().getName()));
            // STATUS ENABLED gives isDisabled false, and VALIDATED 'NOT VALIDATED' gives
            // isValidate false.
            assertFalse(found.get(0).isDisabled());
            assertFalse(found.get(0).isValidate());

            // the schema pass found all: a constraint of that snapshot is not queried again
            CheckConstraint example = new CheckConstraint().setName("SL15_QTY_POS");
            // snapshot returns the very example object passed in, and the unchanged SQL count of 1
            // shows no second query ran.
            assertSame(example, generator.snapshot(example, snapshot, null));
            assertEquals(1, jdbc.sql.size());
        } finally {
            Scope.getCurrentScope().getSingleton(ExecutorService.class).clearExecutor("jdbc", oracle);
        }
    }
}
