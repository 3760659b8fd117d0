/*
 * Tests the JSON diff model, the diff command's format checks and the drift report against a live
 * PostgreSQL database, using the two schemas that twoSchemas builds once before any test runs.
 * compareSchemas snapshots and compares the schemas through Liquibase's factories directly, so a
 * DiffResult can go straight to the JSON serializer and to the text drift report. The diff helper
 * builds a CommandScope for the real diff command, which is used where the command itself is under
 * test: for its refusals and for writing the HTML report. The tests read the schemas and never
 * change them.
 */
package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.reports.drift.ReportObject;
import com.dradedex.liquibase.ext.reports.drift.ReportObjectContainer;
import com.dradedex.liquibase.ext.reports.drift.TextDriftReport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import liquibase.CatalogAndSchema;
import liquibase.command.CommandScope;
import liquibase.command.core.DiffCommandStep;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * diff --format=JSON and the drift report between two PostgreSQL schemas: the reference has table
 * reports_order and column reports_customer.email that the target lacks, the target has table
 * reports_audit, and reports_customer.name differs in length.
 */
class DiffFormatAndDriftReportTest {

    /**
     * Both sides use this one database, and only the schema names tell the reference from the
     * target. Every connection logs in as postgres with a null password, so the tests need a local
     * server that accepts that login.
     */
    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

    /**
     * Runs once for the whole class, before any test, so all three tests share the same two
     * schemas.
     */
    @BeforeAll
    static void twoSchemas() throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, "postgres", null);
             Statement statement = connection.createStatement()) {
            // Dropping with CASCADE also removes the tables, so every run starts from the same two
            // schemas even when an earlier run left them behind.
            statement.execute("DROP SCHEMA IF EXISTS reports_ref CASCADE");
            statement.execute("DROP SCHEMA IF EXISTS reports_tgt CASCADE");
            statement.execute("CREATE SCHEMA reports_ref");
            statement.execute("CREATE SCHEMA reports_tgt");
            statement.execute("CREATE TABLE reports_ref.reports_customer (id int primary key, name varchar(50), email varchar(100))");
            statement.execute("CREATE TABLE reports_ref.reports_order (id int primary key, customer_id int)");
            statement.execute("CREATE TABLE reports_tgt.reports_customer (id int primary key, name varchar(80))");
            statement.execute("CREATE TABLE reports_tgt.reports_audit (id int primary key)");
        }
    }

    /**
     * Builds a diff command but does not run it. The target is url and the reference is
     * referenceUrl, and currentSchema in each URL plus the default-schema arguments point each
     * side at its own schema. Output goes into a buffer that nobody reads. Callers may add more
     * arguments and then call execute.
     */
    private static CommandScope diff(String format) throws Exception {
        return new CommandScope(DiffCommandStep.COMMAND_NAME)
                .addArgumentValue("url", URL + "?currentSchema=reports_tgt")
                .addArgumentValue("username", "postgres")
                .addArgumentValue("defaultSchemaName", "reports_tgt")
                .addArgumentValue("referenceUrl", URL + "?currentSchema=reports_ref")
                .addArgumentValue("referenceUsername", "postgres")
                .addArgumentValue("referenceDefaultSchemaName", "reports_ref")
                .addArgumentValue("format", format)
                .setOutput(new ByteArrayOutputStream());
    }

    /**
     * The diff the diff command makes, taken while both connections are open (the command closes
     * them when it ends, and the JSON step and the drift report run inside it).
     */
    private static DiffResult compareSchemas() throws Exception {
        // Opens one Database object per side so that each can carry its own default schema. The
        // two null arguments after the user name are the password, the driver and the properties
        // file.
        Database reference = DatabaseFactory.getInstance().openDatabase(URL, "postgres", null, null, null);
        Database target = DatabaseFactory.getInstance().openDatabase(URL, "postgres", null, null, null);
        reference.setDefaultSchemaName("reports_ref");
        target.setDefaultSchemaName("reports_tgt");
        CatalogAndSchema referenceSchema = new CatalogAndSchema(null, "reports_ref");
        CatalogAndSchema targetSchema = new CatalogAndSchema(null, "reports_tgt");
        DatabaseSnapshot referenceSnapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(referenceSchema, reference, new SnapshotControl(reference));
        DatabaseSnapshot targetSnapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(targetSchema, target, new SnapshotControl(target));
        // The SchemaComparison pairs reports_ref with reports_tgt, so objects in the two
        // differently named schemas are matched with each other. The comparison covers the same
        // object types that the reference snapshot included.
        CompareControl compareControl = new CompareControl(new CompareControl.SchemaComparison[]{new CompareControl.SchemaComparison(referenceSchema, targetSchema)},
                referenceSnapshot.getSnapshotControl().getTypesToInclude());
        return DiffGeneratorFactory.getInstance().compare(referenceSnapshot, targetSnapshot, compareControl);
    }

    /**
     * Returns the name of each array element that has objectType as a key. For example, for
     * [{"table":{"name":"a"}},{"column":{"name":"b"}}] and "column" it returns [b]. Elements of
     * other types are skipped, and an empty array gives an empty list.
     */
    private static List<String> names(JsonNode array, String objectType) {
        List<String> names = new ArrayList<>();
        for (JsonNode element : array) {
            if (element.has(objectType)) {
                names.add(element.get(objectType).get("name").asText());
            }
        }
        return names;
    }

    @Test
    void theJsonDiffListsTheMissingUnexpectedAndChangedObjects() throws Exception {
        DiffResult diffResult = compareSchemas();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Calls the two static methods of InternalFormattedDiffCommandStep in order: the first
        // builds the model from the DiffResult, the second streams it as JSON into a local buffer.
        InternalFormattedDiffCommandStep.streamSerialize(InternalFormattedDiffCommandStep.buildFormattedDiffModel(diffResult), out);

        // The serialized document holds everything under a top-level diff key.
        JsonNode diff = new ObjectMapper().readTree(out.toByteArray()).get("diff");
        // findValues collects every table node under missingObjects at any depth. The
        // reports_order entry must carry the reference schema's name, because only the reference
        // has that table.
        assertEquals("reports_ref", diff.at("/missingObjects").findValues("table").stream()
                .filter(table -> table.get("name").asText().equals("reports_order")).findFirst().get().get("schemaName").asText());
        assertTrue(names(diff.get("missingObjects"), "column").contains("email"), diff.toString());
        assertTrue(names(diff.get("unexpectedObjects"), "table").contains("reports_audit"), diff.toString());
        // Takes the first column node among the changed objects. The two shared tables differ only
        // in the length of name, so the test expects that column here, and expects its first
        // difference to be on the type field (varchar(50) against varchar(80)).
        JsonNode changedName = diff.get("changedObjects").findValues("column").get(0);
        assertEquals("name", changedName.get("name").asText());
        assertEquals("reports_customer", changedName.get("relationName").asText());
        assertEquals("type", changedName.get("differences").get(0).get("difference").get("field").asText());
    }

    @Test
    void jsonIsRefusedWithoutALicenceAndAnUnknownFormatGetsTheDiffsWarning() {
        // Executing the real command with json throws, and the message must contain the
        // licence-requirement sentence.
        Exception refused = assertThrows(Exception.class, () -> diff("json").execute());
        assertTrue(refused.getMessage().contains("Using 'diff' requires a valid Liquibase Pro"), refused.getMessage());
        // A format outside TXT and JSON, here XML, is refused with a message naming the two
        // accepted values.
        Exception badFormat = assertThrows(Exception.class, () -> diff("XML").execute());
        assertTrue(badFormat.getMessage().contains("'--format' currently supports only 'TXT' or 'JSON'"), badFormat.getMessage());
    }

    @Test
    void theDriftReportListsTheMissingTableAndColumnInHtmlAndText(@TempDir Path reportDir) throws Exception {
        DiffResult diffResult = compareSchemas();

        // Each row is the aggregate type name, a space, then the object string. As the two
        // expected rows show, a table prints bare ("Table(s) reports_order") while a column
        // carries schema, table and column.
        List<String> textRows = new ArrayList<>();
        for (ReportObjectContainer container : new TextDriftReport(diffResult).getMissing()) {
            for (ReportObject row : container.getResults()) {
                textRows.add(container.getAggregateTypeName() + " " + row.getObjectString());
            }
        }
        assertTrue(textRows.contains("Table(s) reports_order"), textRows.toString());
        assertTrue(textRows.contains("Column(s) reports_ref.reports_customer.email"), textRows.toString());

        // With format TXT the real command runs through. With reportEnabled it writes reportName
        // plus .html into reportPath, and reportDir is a fresh temporary directory for each test.
        diff("TXT").addArgumentValue("reportEnabled", true).addArgumentValue("reportPath", reportDir.toString())
                .addArgumentValue("reportName", "drift").execute();
        String html = new String(Files.readAllBytes(reportDir.resolve("drift.html")), StandardCharsets.UTF_8);
        // Cuts the page between the Missing objects and Unexpected objects headings, so the two
        // missing items are checked inside that section only. If either heading is absent, indexOf
        // gives -1 and substring throws.
        String missing = html.substring(html.indexOf("<h2>Missing objects</h2>"), html.indexOf("<h2>Unexpected objects</h2>"));
        assertTrue(missing.contains("<li>reports_order</li>") && missing.contains("<li>reports_ref.reports_customer.email</li>"), html);
        assertTrue(html.contains("<li>reports_audit</li>") && html.contains("Drift found"), html);
        assertTrue(html.contains("border-collapse"), "the styling snippet replaces its placeholder");
        // Takes everything from the SQL differences heading to the end of the page. Added lines
        // there start with a plus sign, and the missing table appears under its reference schema.
        String sqlDiff = html.substring(html.indexOf("<h2>SQL differences</h2>"));
        assertTrue(sqlDiff.contains("+CREATE TABLE reports_ref.reports_order (") && sqlDiff.contains("+  email VARCHAR(100),"), sqlDiff);
    }
}
