package com.dradedex.liquibase.ext.appdba.psql.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandScope;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PsqlChangeTest {

    static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

    @TempDir
    Path spool;

    @Test
    void updateRunsEachScriptThroughPsqlAndFailsTheChangeSetOnAnSqlError() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "postgres", "")) {
            c.createStatement().execute("DROP SCHEMA IF EXISTS appdba_psql CASCADE; CREATE SCHEMA appdba_psql");
            Scope.child(Map.of("dradedex.liquibase.appdba.psql.client", "/usr/bin",
                    "dradedex.liquibase.appdba.psql.spool", spool.toString()), () -> {
                update("appdba/psql/changelog.xml");
                ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM appdba_psql.appdba_psql_t");
                rs.next();
                assertEquals(2, rs.getInt(1));
                String insertSpool = Files.readString(spool.resolve("insert.sql.log"));
                assertTrue(insertSpool.startsWith("stdout:\n\\set ON_ERROR_STOP on\nSET SEARCH_PATH TO 'appdba_psql';\nSET\nINSERT INTO"), insertSpool);
                assertTrue(insertSpool.contains("INSERT 0 1"), insertSpool);

                Exception failed = assertThrows(Exception.class, () -> update("appdba/psql/bad.xml"));
                assertTrue(failed.getMessage().contains("postgresql://postgres:*****@127.0.0.1:5432/test returned a code of 3"), failed.getMessage());
                // line 5 of the wrapper: three settings lines, then the script's two statements
                assertTrue(Files.readString(spool.resolve("bad.sql.log")).contains(".sql:5: ERROR:  relation \"appdba_no_such_table\" does not exist"));
            });
        }
    }

    @Test
    void aSpaceInThePasswordIsPercentEncodedInTheConnectionUrl() {
        assertEquals("postgresql://postgres:p%40ss%20word@127.0.0.1:5432/test", PsqlChange.connectionUrl("postgres", "p@ss word", "127.0.0.1", 5432, "test"));
    }

    private static void update(String changeLog) throws Exception {
        new CommandScope("update").addArgumentValue("url", URL).addArgumentValue("username", "postgres")
                .addArgumentValue("defaultSchemaName", "appdba_psql").addArgumentValue("changelogFile", changeLog).execute();
    }
}
