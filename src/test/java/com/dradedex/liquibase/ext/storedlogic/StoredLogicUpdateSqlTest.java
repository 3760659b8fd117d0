package com.dradedex.liquibase.ext.storedlogic;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.dradedex.liquibase.ext.appdba.synonym.change.SynonymChangeUpdateSqlTest.updateSql;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The SQL of the stored-logic change types for the databases that don't run here, as update-sql shows it.
 */
class StoredLogicUpdateSqlTest {

    private static final String CHANGELOG = "storedlogic/offline-sql.xml";

    @TempDir
    Path history;

    @Test
    void packageChangesOnOracle() throws Exception {
        String sql = updateSql(history, "oracle", CHANGELOG);
        assertTrue(sql.contains("CREATE OR REPLACE PACKAGE storedlogic_s.storedlogic_pkg AS FUNCTION two RETURN NUMBER; END;\n"), sql);
        assertTrue(sql.contains("CREATE OR REPLACE PACKAGE BODY storedlogic_s.storedlogic_pkg AS FUNCTION two RETURN NUMBER IS BEGIN RETURN 2; END; END;\n"), sql);
        assertTrue(sql.contains("DROP PACKAGE BODY storedlogic_s.storedlogic_pkg;\n"), sql);
        assertTrue(sql.contains("DROP PACKAGE storedlogic_s.storedlogic_pkg;\n"), sql);
    }

    @Test
    void databaseTriggersOnSqlServerNeedNoTable() throws Exception {
        String sql = updateSql(history, "mssql", CHANGELOG);
        assertTrue(sql.matches("(?s).*DISABLE TRIGGER storedlogic_ddl_guard +ON DATABASE;\nGO.*"), sql);
        assertTrue(sql.contains("ENABLE TRIGGER storedlogic_ddl_guard ON DATABASE;\nGO"), sql);
    }
}
