/*
 * Exercises SqlplusChange against an offline Oracle database, with the client directory and the
 * spool folder supplied as Liquibase scope values and a recording executor standing in for JDBC.
 * The first test runs the pass, fail and sp2 change sets of one changelog, then pass again with a
 * logged error row. It checks the masked command line, the echoed spool output, the error-log
 * table statements and the messages of the errors raised. The second test runs updateSql without a
 * password and expects the change's own message.
 */
package com.dradedex.liquibase.ext.appdba.sqlplus.change;

import static com.dradedex.liquibase.ext.appdba.StandInClients.BIN;
import static com.dradedex.liquibase.ext.appdba.StandInClients.change;
import static com.dradedex.liquibase.ext.appdba.StandInClients.offline;
import static com.dradedex.liquibase.ext.appdba.StandInClients.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.appdba.StandInClients.RecordingExecutor;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.command.CommandScope;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.executor.ExecutorService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlplusChangeTest {

    /**
     * Changelog whose change sets are picked by the ids given to change(): pass, fail and sp2.
     */
    private static final String LOG = "appdba/native/sqlplus.xml";

    /**
     * JUnit makes a fresh folder for each test, and that folder is handed to the change as its
     * spool directory, so files such as pass.sql.log land here.
     */
    @TempDir
    Path spool;

    @Test
    void runsTheScriptThroughSqlplusAndReadsBackSpoolExitCodeErrorLogAndSp2() throws Exception {
        // Both settings exist only inside this child scope, so they do not leak into other tests.
        Scope.child(Map.of("dradedex.liquibase.appdba.oracle.client", BIN,
                "dradedex.liquibase.appdba.sqlplus.spool", spool.toString()), () -> {
            Database db = offline("offline:oracle?catalog=LBUSER");
            ((AbstractJdbcDatabase) db).set(SqlplusChange.SQLPLUS_CONNECTION_STRING_KEY, "scott/\"tiger\"@dbhost:1521/ORCL");
            RecordingExecutor jdbc = new RecordingExecutor();
            // Registering the recorder as the jdbc executor for db sends each statement the change
            // issues for its error log table into jdbc.sql, where the statements can be counted
            // and inspected.
            Scope.getCurrentScope().getSingleton(ExecutorService.class).setExecutor("jdbc", db, jdbc);

            SqlplusChange pass = change(LOG, "pass", db);
            run(pass, db);
            // The password between the slash and the @ is shown as *****, and -L comes before the
            // connection string; the script path after the @ is not checked.
            assertTrue(pass.toString().startsWith("external process '" + BIN + "/sqlplus -L scott/*****@dbhost:1521/ORCL @"), pass.toString());
            String out = pass.getCommandOutput();
            assertEquals(spool.resolve("pass.sql.log").toFile(), pass.getSpoolFile());
            // the wrapper the change wrote, as sqlplus echoed it after SPOOL; the script's own first spool line is blanked
            assertTrue(out.contains("SQL> SET SQLBLANKLINES ON\nSQL> \nSQL> CREATE TABLE appdba_t (id INT);\nSQL> \nSQL> INSERT INTO appdba_t VALUES (1);\nSQL> \nSQL> EXIT;"), out);
            // the error log table: looked for, created, read for this run, dropped
            assertEquals(4, jdbc.sql.size(), jdbc.sql.toString());
            // Index 1 is the create, qualified with LBUSER, the catalog named in the offline URL;
            // index 3 is the drop.
            assertTrue(jdbc.sql.get(1).startsWith("CREATE TABLE LBUSER.DRADEDEX_SPERRORLOG ("), jdbc.sql.get(1));
            assertTrue(jdbc.sql.get(3).startsWith("DROP TABLE "), jdbc.sql.get(3));

            // A nonzero exit code from sqlplus surfaces as an exception that names the return
            // code.
            Exception failed = assertThrows(Exception.class, () -> run(change(LOG, "fail", db), db));
            assertTrue(failed.getMessage().contains("returned a code of 1"), failed.getMessage());

            // An SP2 error found in the spooled output is carried into the exception message.
            Exception sp2 = assertThrows(Exception.class, () -> run(change(LOG, "sp2", db), db));
            assertTrue(sp2.getMessage().contains("SP2-0734: unknown command beginning"), sp2.getMessage());

            // Having the recorder return one row for the error-log query makes the otherwise
            // passing change set fail, and the ORA code from that row reaches the message.
            jdbc.rows = List.of("Query: INSERT INTO x>>> Has an error: ORA-00942: table or view does not exist");
            Exception logged = assertThrows(Exception.class, () -> run(change(LOG, "pass", db), db));
            assertTrue(logged.getMessage().contains("ORA-00942"), logged.getMessage());
            Scope.getCurrentScope().getSingleton(ExecutorService.class).clearExecutor("jdbc", db);
        });
    }

    @Test
    void updateSqlOfflineWithoutAPasswordStopsWithTheChangesMessage() throws Exception {
        // Only a username is supplied and no connection string is set, so the change has no
        // password to hand to sqlplus and updateSql stops with its message.
        Exception noPassword = assertThrows(Exception.class, () -> Scope.child(Map.of("dradedex.liquibase.appdba.oracle.client", BIN,
                "dradedex.liquibase.appdba.sqlplus.spool", spool.toString()), () -> {
            // Cleared first so that this command's offline history is kept in h.csv inside the
            // temporary folder.
            ChangeLogHistoryServiceFactory.getInstance().resetAll();
            new CommandScope("updateSql").addArgumentValue("url", "offline:oracle?changeLogFile=" + spool.resolve("h.csv"))
                    .addArgumentValue("username", "scott").addArgumentValue("changelogFile", LOG).execute();
        }));
        assertTrue(noPassword.getMessage().contains("Password for sqlplus was not set by the calling program"), noPassword.getMessage());
    }
}
