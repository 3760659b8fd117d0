package com.dradedex.liquibase.ext.storedlogic;

import static com.dradedex.liquibase.ext.appdba.StandInClients.offline;

import com.dradedex.liquibase.ext.appdba.StandInClients.RecordingExecutor;
import com.dradedex.liquibase.ext.storedlogic.function.Function;
import com.dradedex.liquibase.ext.storedlogic.function.FunctionSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.storedproc.StoredProcedureSnapshotGenerator;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.EmptyDatabaseSnapshot;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.statement.SqlStatement;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Db2 for z/OS (not run here) behind the licence check, through the registered procedure and
 * function generators: routines are listed and read from SYSIBM.SYSROUTINES, and a routine whose
 * text is empty is external, its CREATE statement built from SYSIBM.SYSROUTINES and SYSPARMS.
 */
class Db2zExternalRoutineSnapshotTest {

    @Test
    void routinesAreReadFromSysRoutinesAndExternalOnesRebuilt() throws Exception {
        Database db2z = offline("offline:db2z");
        AbstractStoredDatabaseLogicSnapshotGenerator procedures = registered(StoredProcedureSnapshotGenerator.class);
        AbstractStoredDatabaseLogicSnapshotGenerator functions = registered(FunctionSnapshotGenerator.class);
        assertEquals(SnapshotGenerator.PRIORITY_NONE, procedures.getPriority(StoredProcedure.class, db2z), "licence check refuses");

        String nativeText = "CREATE PROCEDURE SL24S.SL24_NATIVE (IN QTY INTEGER) LANGUAGE SQL BEGIN END";
        List<Map<String, ?>> procedureNames = List.of(Map.of("OBJECT_NAME", "SL24_NATIVE"), Map.of("OBJECT_NAME", "SL24_EXT"));
        Deque<List<Map<String, ?>>> answers = new ArrayDeque<>(List.of(
                procedureNames,
                List.of(Map.of("OBJECT_NAME", "SL24_NATIVE", "STATUS", "VALID", "OBJECT_BODY", nativeText)),
                List.of(Map.of("OBJECT_NAME", "SL24_EXT", "STATUS", "VALID", "OBJECT_BODY", "")),
                List.of(Map.of("LANGUAGE", "COBOL", "EXTERNAL_NAME", "SL24PGM", "COLLID", "SL24COLL", "SPECIFICNAME", "SL24_EXT")),
                List.of(Map.of("PARMNAME", "QTY", "ROWTYPE", "P", "TYPENAME", "INTEGER", "LENGTH", 4, "SCALE", 0)),
                List.of(Map.of("OBJECT_NAME", "SL24_FN")),
                procedureNames));
        RecordingExecutor jdbc = new RecordingExecutor() {
            @Override
            public List<Map<String, ?>> queryForList(SqlStatement statement) {
                super.queryForList(statement);
                return answers.pop();
            }
        };
        Scope.getCurrentScope().getSingleton(ExecutorService.class).setExecutor("jdbc", db2z, jdbc);
        try {
            DatabaseSnapshot snapshot = new EmptyDatabaseSnapshot(db2z);
            List<StoredProcedure> found = addTo(procedures, snapshot, StoredProcedure.class);
            assertEquals("[SL24_NATIVE, SL24_EXT]", found.toString());
            assertEquals("select NAME AS OBJECT_NAME from SYSIBM.SYSROUTINES where ROUTINETYPE = 'P' and SCHEMA = ?", jdbc.sql.get(0));

            assertEquals(nativeText, ((StoredDatabaseLogic<?>) procedures.snapshotObject(found.get(0), snapshot)).getBody());
            assertEquals("select NAME AS OBJECT_NAME, 'VALID' AS STATUS, TEXT AS OBJECT_BODY from SYSIBM.SYSROUTINES"
                    + " where ROUTINETYPE = 'P' and SCHEMA = ? and NAME = ?", jdbc.sql.get(1));
            assertEquals("CREATE PROCEDURE SL24S.SL24_EXT (IN QTY INTEGER) LANGUAGE COBOL EXTERNAL NAME 'SL24PGM' COLLID SL24COLL",
                    ((StoredDatabaseLogic<?>) procedures.snapshotObject(found.get(1), snapshot)).getBody());
            assertEquals(List.of(List.of("SL24S"), List.of("SL24S", "SL24_NATIVE"), List.of("SL24S", "SL24_EXT")), jdbc.parameters);

            assertEquals("[SL24_FN]", addTo(functions, snapshot, Function.class).toString());
            assertEquals("select NAME AS OBJECT_NAME from SYSIBM.SYSROUTINES where ROUTINETYPE = 'F' and SCHEMA = ?", jdbc.sql.get(jdbc.sql.size() - 1));

            // an empty entry in the exclude setting excludes nothing
            Scope.child(Map.of("dradedex.liquibase.storedlogic.exclude", "function,,trigger"), () -> {
                assertEquals(List.of(), addTo(functions, snapshot, Function.class));
                assertEquals(2, addTo(procedures, snapshot, StoredProcedure.class).size());
            });
            assertTrue(answers.isEmpty());
        } finally {
            Scope.getCurrentScope().getSingleton(ExecutorService.class).clearExecutor("jdbc", db2z);
        }
    }

    private static AbstractStoredDatabaseLogicSnapshotGenerator registered(Class<?> type) {
        return (AbstractStoredDatabaseLogicSnapshotGenerator) Scope.getCurrentScope().getServiceLocator().findInstances(SnapshotGenerator.class)
                .stream().filter(generator -> generator.getClass() == type).findFirst().orElseThrow();
    }

    private static <T extends StoredDatabaseLogic<?>> List<T> addTo(AbstractStoredDatabaseLogicSnapshotGenerator generator, DatabaseSnapshot snapshot, Class<T> type) throws Exception {
        Schema schema = new Schema("SL24S", "SL24S");
        generator.addTo(schema, snapshot);
        return schema.getDatabaseObjects(type);
    }
}
