package com.dradedex.liquibase.ext.appdba.sqlcmd.change;

import static com.dradedex.liquibase.ext.appdba.StandInClients.BIN;
import static com.dradedex.liquibase.ext.appdba.StandInClients.change;
import static com.dradedex.liquibase.ext.appdba.StandInClients.offline;
import static com.dradedex.liquibase.ext.appdba.StandInClients.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import liquibase.Scope;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.command.CommandScope;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlcmdChangeTest {

    private static final String LOG = "appdba/native/sqlcmd.xml";

    @TempDir
    Path logDir;

    @Test
    void runsTheScriptThroughSqlcmdAndReadsBackTheLogAndExitCode() throws Exception {
        Scope.child(Map.of("dradedex.liquibase.appdba.mssql.client", BIN,
                "dradedex.liquibase.appdba.sqlcmd.logfile.dir", logDir.toString()), () -> {
            Database db = offline("offline:mssql?catalog=appdba_cat", "sa", "jdbc:sqlserver://dbhost:1433;databaseName=appdba_cat");
            ((AbstractJdbcDatabase) db).set("databasePassword", "s3cret");
            ((AbstractJdbcDatabase) db).set("multiSubnetFailover", Boolean.TRUE);

            SqlcmdChange pass = change(LOG, "pass", db);
            run(pass, db);
            String command = pass.toString();
            assertTrue(command.startsWith("external process '" + BIN + "/sqlcmd -f 65001 -S tcp:dbhost,1433 -U sa -P ***** -i "), command);
            assertTrue(command.endsWith(" -b -e -M'"), command);
            assertEquals(logDir.resolve("pass.sql.log").toFile(), pass.getCommandOutputFile());
            // the wrapper after its :OUT line, as sqlcmd echoed it (-e) into the log; the script's own spool line passes through
            assertEquals("GO\nUSE [appdba_cat]\nGO\nCREATE TABLE appdba_t (id INT);\nspool other.log\nINSERT INTO appdba_t VALUES (1);\n",
                    pass.getCommandOutput());

            Exception failed = assertThrows(Exception.class, () -> run(change(LOG, "fail", db), db));
            assertTrue(failed.getMessage().contains("returned a code of 1"), failed.getMessage());

            // a URL without properties keeps its port
            Database onPort = offline("offline:mssql?catalog=appdba_cat", "sa", "jdbc:sqlserver://dbhost:1435");
            ((AbstractJdbcDatabase) onPort).set("databasePassword", "s3cret");
            SqlcmdChange onPortChange = change(LOG, "pass", onPort);
            run(onPortChange, onPort);
            assertTrue(onPortChange.toString().contains(" -S tcp:dbhost,1435 "), onPortChange.toString());
        });
    }

    @Test
    void updateSqlGivesTheCommandLinePasswordToSqlcmdAndRemovesItsScript() throws Exception {
        Path script = logDir.resolve("wrapper.sql");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Scope.child(Map.of("dradedex.liquibase.appdba.mssql.client", BIN,
                "dradedex.liquibase.appdba.sqlcmd.temp.path", script.toString()), () -> {
            ChangeLogHistoryServiceFactory.getInstance().resetAll();
            new CommandScope("updateSql").addArgumentValue("url", "offline:mssql?changeLogFile=" + logDir.resolve("h.csv"))
                    .addArgumentValue("username", "sa").addArgumentValue("password", "s3cret")
                    .addArgumentValue("changelogFile", LOG).setOutput(out).execute();
        });
        assertTrue(out.toString().contains("/sqlcmd -f 65001 -S tcp:offline,1433 -U sa -P ***** -i " + script), out.toString());
        assertFalse(Files.exists(script));
    }
}
