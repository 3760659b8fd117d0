/*
 * Drives real Liquibase commands against in-memory H2 databases with the changelog history switch
 * on or off, then reads DATABASECHANGELOGHISTORY back. update and rollbackCount write one row per
 * changeset outcome, including a failed one, and a rollback row holds the SQL that undid the
 * change. updateSql with the switch on emits the history table DDL once plus one insert per
 * changeset. Each test uses its own database name, so their rows never mix.
 */
package com.dradedex.liquibase.ext.history;

import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.statement.SelectFromDatabaseChangeLogHistoryStatement;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.exception.CommandExecutionException;
import liquibase.executor.ExecutorService;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DatabaseChangeLogHistoryCommandStepTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the command's connection closes,
     * so the JDBC queries below still see its tables.
     */
    private static final String URL = "jdbc:h2:mem:history_update;DB_CLOSE_DELAY=-1";

    /**
     * The switch is read from the scope, so commands only record history when they run inside this
     * child scope.
     */
    private static void withHistory(boolean enabled, Scope.ScopedRunner runner) throws Exception {
        Scope.child(Map.of(DatabaseChangelogHistoryConfiguration.ENABLED.getKey(), enabled), runner);
    }

    /**
     * Every command here needs only a URL and a changelog; callers chain further arguments onto
     * the returned scope.
     */
    private static CommandScope command(String name, String url, String changelog) throws Exception {
        return new CommandScope(name).addArgumentValue("url", url).addArgumentValue("changelogFile", changelog);
    }

    @Test
    void updateRecordsOneRowPerChangesetOutcomeAndCreatesTheTableOnce() throws Exception {
        withHistory(true, () -> {
            // The first changelog runs two changesets, the second of which carries the tag
            // history_v1.
            command("update", URL, "history/history-changelog.xml").execute();
            // the included changesets already ran; the third fails and its outcome is still kept
            assertThrows(CommandExecutionException.class, () -> command("update", URL, "history/history-changelog-more.xml").execute());
        });

        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(URL);
             ResultSet resultSet = connection.createStatement().executeQuery(
                     "SELECT ID, OUTCOME, COMMAND, TAG FROM DATABASECHANGELOGHISTORY ORDER BY ID")) {
            while (resultSet.next()) {
                // Each row becomes "ID OUTCOME COMMAND TAG"; an absent tag prints as null.
                rows.add(resultSet.getString(1) + " " + resultSet.getString(2) + " " + resultSet.getString(3) + " " + resultSet.getString(4));
            }
        }
        // Three rows show the table was created once and kept across both runs: the two updates,
        // then the failure.
        assertEquals(List.of("1 EXECUTED update null", "2 EXECUTED update history_v1", "3 FAILED update null"), rows);

        // the history select through the host's executor; non-verbose rows come back with every column
        Database database = DatabaseFactory.getInstance().openDatabase(URL, null, null, null, null);
        try {
            List<Map<String, ?>> history = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                    .queryForList(new SelectFromDatabaseChangeLogHistoryStatement(false));
            assertEquals(3, history.size());
            // Every row in this plain select has 22 columns.
            assertEquals(22, history.get(0).size());
        } finally {
            database.close();
        }
    }

    @Test
    void rollbackRowsHoldTheRollbackSql() throws Exception {
        // A separate database, so the rollback test does not depend on rows left by the update
        // test.
        String url = "jdbc:h2:mem:history_rollback;DB_CLOSE_DELAY=-1";
        withHistory(true, () -> {
            command("update", url, "history/history-changelog.xml").execute();
            // Rolling back a count of 2 undoes both changesets of the first changelog, each
            // leaving a ROLLED_BACK row.
            command("rollbackCount", url, "history/history-changelog.xml").addArgumentValue("count", 2).execute();
        });

        try (Connection connection = DriverManager.getConnection(url);
             ResultSet resultSet = connection.createStatement().executeQuery(
                     "SELECT EXECUTEDSQL FROM DATABASECHANGELOGHISTORY WHERE ID = '1' AND OUTCOME = 'ROLLED_BACK'")) {
            assertTrue(resultSet.next());
            // Changeset 1 created history_person, so its rollback row stores the matching DROP
            // TABLE.
            assertEquals("DROP TABLE PUBLIC.history_person;", resultSet.getString(1));
        }
    }

    @Test
    void updateSqlCreatesTheTableOnceAndOnlyWithTheSwitchOn() throws Exception {
        ByteArrayOutputStream on = new ByteArrayOutputStream();
        ByteArrayOutputStream off = new ByteArrayOutputStream();
        // These URLs lack DB_CLOSE_DELAY, so each updateSql starts from an empty database of its
        // own.
        withHistory(true, () -> command("updateSql", "jdbc:h2:mem:history_sql_on", "history/history-changelog.xml").setOutput(on).execute());
        withHistory(false, () -> command("updateSql", "jdbc:h2:mem:history_sql_off", "history/history-changelog.xml").setOutput(off).execute());

        String sql = on.toString();
        assertEquals(1, count(sql, "CREATE TABLE PUBLIC.DATABASECHANGELOGHISTORY"));
        // Two inserts, one for each changeset of the changelog, against a single CREATE TABLE.
        assertEquals(2, count(sql, "INSERT INTO PUBLIC.DATABASECHANGELOGHISTORY"));
        assertFalse(off.toString().contains("DATABASECHANGELOGHISTORY"));
        // With the switch off, the changelog's own SQL is still generated; only the history
        // statements are absent.
        assertTrue(off.toString().contains("CREATE TABLE PUBLIC.history_person"));
    }

    /**
     * Counts occurrences by splitting: "aXbX" split on X with limit -1 gives ["a","b",""], length
     * 3, so 2. The -1 keeps a trailing match counted, and Pattern.quote makes '.' and other
     * characters literal.
     */
    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }
}
