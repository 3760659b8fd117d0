/*
 * Checks SsisPkgChange against an offline SQL Server database. It looks at the dtutil command line
 * built from the package file, the server and user taken from the URL and username, and the
 * captured stdout and stderr. It also covers a FILE destination read from a system property and
 * the error raised on a nonzero exit code.
 */
package com.dradedex.liquibase.ext.appdba.ssispkg.change;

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

class SsisPkgChangeTest {

    private static final String LOG = "appdba/native/ssispkg.xml";

    @TempDir
    Path copies;

    @Test
    void copiesThePackageThroughDtutilAndReadsBackItsOutputAndExitCode() throws Exception {
        // Absolute path to the test resources, set as the resources directory so the change finds
        // pass.dtsx there; the expected strings embed the same path.
        String resources = new java.io.File("src/test/resources/appdba/native").getAbsolutePath();
        Scope.child(Map.of("dradedex.liquibase.appdba.resources.directory", resources), () -> {
            // The host and port of the JDBC URL become dtutil's dbhost,1433 server form, and the
            // password set below appears only as ***redacted*** in toString.
            Database db = offline("offline:mssql", "sa", "jdbc:sqlserver://dbhost:1433;databaseName=appdba_cat");
            ((AbstractJdbcDatabase) db).set("databasePassword", "s3cret");

            SsisPkgChange pass = change(LOG, "pass", db);
            run(pass, db);
            assertEquals("external process 'dtutil -quiet -File " + resources + "/pass.dtsx -Copy SQL;\"appdba_pkg\""
                    + " -DestServer dbhost,1433 -DestUser sa -DestPassword ***redacted***'", pass.toString());
            assertEquals("stdout:\nCopy of \"" + resources + "/pass.dtsx\" to SQL;\"appdba_pkg\" on dbhost,1433: done.\n\nstderr:\n",
                    pass.getCommandOutput());

            Path dest = copies.resolve("appdba_pkg.dtsx");
            // The property is set only while change() builds the change set and is cleared in
            // finally; the run still uses dest, so the value is taken when the changelog is
            // parsed, and later tests never see it.
            System.setProperty("appdba.ssis.dest", dest.toString());
            SsisPkgChange file;
            try {
                file = change(LOG, "file", db);
            } finally {
                System.clearProperty("appdba.ssis.dest");
            }
            run(file, db);
            assertTrue(file.toString().contains(" -Copy FILE;\"" + dest + "\" -DestServer "), file.toString());

            // The fail change set exits with code 1, which is reported in the exception message.
            Exception failed = assertThrows(Exception.class, () -> run(change(LOG, "fail", db), db));
            assertTrue(failed.getMessage().contains("returned a code of 1"), failed.getMessage());
        });
    }
}
