package com.dradedex.liquibase.ext.appdba.edbplus.change;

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

class EdbplusChangeTest {

    private static final String LOG = "appdba/native/edbplus.xml";

    @TempDir
    Path spool;

    @Test
    void runsTheScriptThroughEdbplusAndReadsBackSpoolAndExitCode() throws Exception {
        Scope.child(Map.of("dradedex.liquibase.appdba.postgres.client", BIN,
                "dradedex.liquibase.appdba.edbplus.spool", spool.toString()), () -> {
            Database db = offline("offline:edb", "enterprisedb", "jdbc:edb://dbhost:5444/edb");
            ((AbstractJdbcDatabase) db).set(EdbplusChange.DATABASE_PASSWORD_KEY, "s3cret");

            EdbplusChange pass = change(LOG, "pass", db);
            run(pass, db);
            String command = pass.toString();
            // The logon is no process argument: the script CONNECTs, else the stand-in answers "Not connected".
            assertTrue(command.startsWith("external process '" + BIN + "/dradedex_edbplus.sh /NOLOG @/"), command);
            assertEquals(spool.resolve("pass.sql.log").toFile(), pass.getSpoolFile());
            String out = pass.getCommandOutput();
            assertTrue(out.startsWith("SQL> ALTER SESSION SET SEARCH_PATH='appdba_s';\n"), out);
            assertTrue(out.contains("SQL> CREATE TABLE appdba_t (id INT);\nSQL> \nSQL> INSERT INTO appdba_t VALUES (1);\nSQL> \nSQL> SPOOL OFF;"), out);

            Exception failed = assertThrows(Exception.class, () -> run(change(LOG, "fail", db), db));
            assertTrue(failed.getMessage().contains("returned a code of 1"), failed.getMessage());
        });
    }
}
