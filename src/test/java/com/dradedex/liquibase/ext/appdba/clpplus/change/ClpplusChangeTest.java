package com.dradedex.liquibase.ext.appdba.clpplus.change;

import static com.dradedex.liquibase.ext.appdba.StandInClients.BIN;
import static com.dradedex.liquibase.ext.appdba.StandInClients.change;
import static com.dradedex.liquibase.ext.appdba.StandInClients.offline;
import static com.dradedex.liquibase.ext.appdba.StandInClients.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClpplusChangeTest {

    private static final String LOG = "appdba/native/clpplus.xml";

    @TempDir
    Path spool;

    @Test
    void runsTheScriptThroughClpplusAndReadsBackSpoolAndSqlcode() throws Exception {
        Scope.child(Map.of("dradedex.liquibase.appdba.db2.client", BIN,
                "dradedex.liquibase.appdba.clpplus.spool", spool.toString()), () -> {
            Database db = offline("offline:db2?catalog=APPDBA", "db2inst1", "jdbc:db2://dbhost:50000/APPDBA");
            ((AbstractJdbcDatabase) db).set(ClpplusChange.DATABASE_PASSWORD_KEY, "s3cret");

            ClpplusChange pass = change(LOG, "pass", db);
            run(pass, db);
            assertTrue(pass.toString().startsWith("external process '" + BIN + "/clpplus -nw db2inst1/*****@dbhost:50000/APPDBA @"), pass.toString());
            assertEquals(spool.resolve("pass.sql.log").toFile(), pass.getCommandOutputFile());
            // what clpplus echoed after the wrapper's SPOOL line: the script without its own spool line, then the wrapper's end
            assertEquals("SQL> CREATE TABLE appdba_t (id INT);\nSQL> INSERT INTO appdba_t VALUES (1);\nSQL> \nSQL> SPOOL OFF;\n",
                    pass.getCommandOutput());

            // WHENEVER SQLERROR EXIT SQL.SQLCODE: SQLCODE -204 comes back as exit status 52
            Exception failed = assertThrows(Exception.class, () -> run(change(LOG, "fail", db), db));
            assertTrue(failed.getMessage().contains("returned a code of 52"), failed.getMessage());
            assertTrue(new String(java.nio.file.Files.readAllBytes(spool.resolve("fail.sql.log"))).contains("SQL0204N"));
        });
    }
}
