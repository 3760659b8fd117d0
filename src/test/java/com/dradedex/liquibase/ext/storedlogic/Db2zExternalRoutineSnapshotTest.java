package com.dradedex.liquibase.ext.storedlogic;

import static com.dradedex.liquibase.ext.appdba.StandInClients.offline;

import com.dradedex.liquibase.ext.appdba.StandInClients.RecordingExecutor;
import com.dradedex.liquibase.ext.storedlogic.storedproc.StoredProcedureSnapshotGenerator;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.EmptyDatabaseSnapshot;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.statement.SqlStatement;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Db2 for z/OS (not run here) behind the licence check: a procedure whose body comes back empty is
 * an external routine, and its CREATE statement is built from SYSIBM.SYSROUTINES and SYSPARMS.
 */
class Db2zExternalRoutineSnapshotTest {

    @Test
    void emptyBodyOnDb2zIsRebuiltFromTheCatalog() throws Exception {
        Database db2z = offline("offline:db2z");
        // the base holds no per-object query for Db2 z/OS; this one stands for it
        AbstractStoredDatabaseLogicSnapshotGenerator procedures = new StoredProcedureSnapshotGenerator() {
            @Override
            protected String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) {
                return "select routine";
            }
        };
        assertEquals(SnapshotGenerator.PRIORITY_NONE, procedures.getPriority(StoredProcedure.class, db2z), "licence check refuses");

        Deque<List<Map<String, ?>>> answers = new ArrayDeque<>(List.of(
                List.of(Map.of("OBJECT_NAME", "SL15_EXT", "STATUS", "VALID", "OBJECT_BODY", "")),
                List.of(Map.of("LANGUAGE", "COBOL", "PARAMETER_STYLE", "G", "EXTERNAL_NAME", "SL15PGM", "RESULT_SETS", "1",
                        "SQL_DATA_ACCESS", "M", "WLM_ENVIRONMENT", "SL15WLM", "MAX_FAILURE", "-1", "SPECIFICNAME", "SL15_EXT")),
                List.of(Map.of("PARMNAME", "QTY", "ROWTYPE", "P", "TYPENAME", "INTEGER", "LENGTH", 4, "SCALE", 0),
                        Map.of("PARMNAME", "MSG", "ROWTYPE", "O", "TYPENAME", "VARCHAR", "LENGTH", 20, "SCALE", 0))));
        RecordingExecutor jdbc = new RecordingExecutor() {
            @Override
            public List<Map<String, ?>> queryForList(SqlStatement statement) {
                super.queryForList(statement);
                return answers.pop();
            }
        };
        Scope.getCurrentScope().getSingleton(ExecutorService.class).setExecutor("jdbc", db2z, jdbc);
        try {
            StoredProcedure example = new StoredProcedure();
            example.setName("SL15_EXT");
            example.setSchema(new Schema("SL15S", "SL15S"));
            StoredDatabaseLogic<?> found = (StoredDatabaseLogic<?>) procedures.snapshotObject(example, new EmptyDatabaseSnapshot(db2z));

            assertEquals("CREATE PROCEDURE SL15S.SL15_EXT (IN QTY INTEGER,OUT MSG VARCHAR(20)) LANGUAGE COBOL PARAMETER STYLE GENERAL"
                    + " EXTERNAL NAME 'SL15PGM' DYNAMIC RESULT SETS 1 MODIFIES SQL DATA WLM ENVIRONMENT SL15WLM", found.getBody());
            assertEquals("SELECT * FROM SYSIBM.SYSROUTINES where SCHEMA='SL15S' AND ROUTINETYPE = 'P' AND NAME='SL15_EXT'", jdbc.sql.get(1));
        } finally {
            Scope.getCurrentScope().getSingleton(ExecutorService.class).clearExecutor("jdbc", db2z);
        }
    }
}
