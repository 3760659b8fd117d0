package com.dradedex.liquibase.ext.appdba.synonym.change;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.command.CommandScope;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SynonymChangeUpdateSqlTest {

    @TempDir
    Path history;

    private String updateSql(String db) throws Exception {
        return updateSql(history, db, "appdba/synonym/changelog.xml");
    }

    /** update-sql of the changelog against offline:db, its history file in the given folder. */
    public static String updateSql(Path history, String db, String changelog) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // the offline history service keeps the file of the first offline database it served
        ChangeLogHistoryServiceFactory.getInstance().resetAll();
        new CommandScope("updateSql").addArgumentValue("url", "offline:" + db + "?changeLogFile=" + history.resolve(db + ".csv"))
                .addArgumentValue("changelogFile", changelog).setOutput(out).execute();
        return out.toString();
    }

    @Test
    void updateSqlShowsTheSynonymSqlOfEachDatabase() throws Exception {
        String oracle = updateSql("oracle");
        assertTrue(oracle.contains("CREATE SYNONYM appdba_cat.appdba_syn FOR appdba_s.appdba_t;"), oracle);
        assertTrue(oracle.contains("CREATE OR REPLACE PUBLIC SYNONYM appdba_pub FOR appdba_s.appdba_t;"), oracle);
        assertTrue(oracle.contains("DROP SYNONYM appdba_cat.appdba_syn;"), oracle);

        String db2 = updateSql("db2");
        assertTrue(db2.contains("CREATE OR REPLACE PUBLIC ALIAS appdba_pub FOR TABLE \"appdba_s\".\"appdba_t\";"), db2);

        // with several catalogs the SQL Server synonym is created in its own catalog: USE stands as a statement of its own
        System.setProperty("dradedex.liquibase.multiCatalog", "true");
        try {
            String mssql = updateSql("mssql");
            assertTrue(mssql.contains("USE [appdba_cat];\nCREATE SYNONYM appdba_s.appdba_syn FOR appdba_s.appdba_t;\nUSE ["), mssql);
            assertTrue(mssql.contains("USE appdba_cat;\nGO\n\nDROP SYNONYM appdba_s.appdba_syn;"), mssql);
        } finally {
            System.clearProperty("dradedex.liquibase.multiCatalog");
        }
    }
}
