/*
 * Runs update and rollbackCount with reports enabled against a local PostgreSQL database, and
 * checks the HTML reports they write into a temporary directory created for each test. freshSchema
 * recreates reports_op before every test, so each test starts from an empty schema. command
 * supplies the shared connection, schema and changelog arguments.
 */
package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.stream.Stream;

import liquibase.command.CommandScope;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Update and rollback reports on PostgreSQL, in schema reports_op.
 */
class OperationReportTest {

    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";
    private static final String SCHEMA = "reports_op";

    @TempDir
    Path reportDir;

    @BeforeEach
    void freshSchema() throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, "postgres", null);
             Statement statement = connection.createStatement()) {
            // CASCADE also removes whatever an earlier test created in the schema.
            statement.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
            statement.execute("CREATE SCHEMA " + SCHEMA);
        }
    }

    /**
     * name holds the command's name words, as passed to CommandScope, for example "update" or
     * "rollbackCount".
     */
    private static CommandScope command(String... name) throws Exception {
        return new CommandScope(name)
                .addArgumentValue("url", URL)
                .addArgumentValue("username", "postgres")
                .addArgumentValue("defaultSchemaName", SCHEMA)
                .addArgumentValue("changelogFile", "reports/changelog.xml");
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(reportDir.resolve(name + ".html")), StandardCharsets.UTF_8);
    }

    @Test
    void updateAndRollbackWithReportEnabledWriteTheirReports() throws Exception {
        command("update").addArgumentValue("reportEnabled", true).addArgumentValue("reportPath", reportDir.toString()).execute();
        // Without --report-name the report is named after the command and the date.
        String updateName;
        // reportDir is empty before the update runs, so the only file listed is the update report.
        try (Stream<Path> files = Files.list(reportDir)) {
            updateName = files.map(file -> file.getFileName().toString()).findFirst().get();
        }
        assertTrue(updateName.matches("Update-report-\\d{2}-\\w{3}-\\d{4}-\\d{6}\\.html"), updateName);
        String updateHtml = read(updateName.replace(".html", ""));
        assertTrue(updateHtml.contains("<h1>Update Report</h1>"), updateHtml);
        // Both changeset ids, reports-1 and reports-2, appear as element text in the update
        // report.
        assertTrue(updateHtml.contains(">reports-1<") && updateHtml.contains(">reports-2<"), updateHtml);
        assertTrue(updateHtml.contains("reports/changelog.xml"));

        // A count of 1 rolls back only the most recently applied changeset, reports-2, so the
        // rollback report lists that one and not reports-1.
        command("rollbackCount").addArgumentValue("count", 1).addArgumentValue("reportEnabled", true)
                .addArgumentValue("reportPath", reportDir.toString()).addArgumentValue("reportName", "rollback-report").execute();
        String rollbackHtml = read("rollback-report");
        assertTrue(rollbackHtml.contains("<h1>Rollback-count Report</h1>"), rollbackHtml);
        assertTrue(rollbackHtml.contains(">reports-2<"), rollbackHtml);
        assertFalse(rollbackHtml.contains(">reports-1<"), rollbackHtml);
    }

    @Test
    void aReportFormatOtherThanHtmlIsRefused() {
        // Only HTML is accepted, and the error message names both the rejected value and the
        // accepted one.
        Exception e = assertThrows(Exception.class, () -> command("update").addArgumentValue("reportFormat", "pdf").execute());
        assertTrue(e.getMessage().contains("Report Format value 'pdf' is not valid") && e.getMessage().contains("'HTML'"), e.getMessage());
    }
}
