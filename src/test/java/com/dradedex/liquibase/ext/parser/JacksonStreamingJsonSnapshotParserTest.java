/*
 * Builds a small PostgreSQL schema, snapshots it to JSON once, and reads the file back. The
 * private parseStreaming method is called by reflection so the streaming path runs past parse()'s
 * licence check. The restored snapshot must resolve cross references to shared objects and match a
 * live snapshot with no differences. Files with a dangling reference or with objects before the
 * database section show the parser's limits. The public parse, without a licence, hands the file
 * to the host's parser.
 */
package com.dradedex.liquibase.ext.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.snapshot.ProRestoredDatabaseSnapshot;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.exception.LiquibaseParseException;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.resource.ResourceAccessor;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Table;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A JSON snapshot of schema reports_snap (PostgreSQL) read back by the streaming parser. The
 * licence refuses every key, so the streaming path is called behind parse()'s licence check.
 */
class JacksonStreamingJsonSnapshotParserTest {

    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";
    /**
     * Schema filter used for both sides of the diff; a null catalog leaves it to the database
     * default.
     */
    private static final CatalogAndSchema SCHEMA = new CatalogAndSchema(null, "reports_snap");

    @TempDir
    static Path dir;

    @BeforeAll
    static void snapshotTaken() throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, "postgres", null);
             Statement statement = connection.createStatement()) {
            // Dropping with CASCADE first gives each run the same schema, whatever a previous run
            // left.
            statement.execute("DROP SCHEMA IF EXISTS reports_snap CASCADE");
            statement.execute("CREATE SCHEMA reports_snap");
            statement.execute("CREATE TABLE reports_snap.reports_customer (id int primary key, name varchar(50) not null default 'x')");
            // The foreign key gives the snapshot a cross-table reference for the parser to
            // resolve.
            statement.execute("CREATE TABLE reports_snap.reports_order (id int primary key, customer_id int references reports_snap.reports_customer(id))");
            statement.execute("CREATE INDEX reports_order_customer ON reports_snap.reports_order (customer_id)");
            // A view is included to show views do not count as tables: the host parser test
            // expects exactly 2.
            statement.execute("CREATE VIEW reports_snap.reports_names AS SELECT name FROM reports_snap.reports_customer");
        }
        try (OutputStream out = Files.newOutputStream(dir.resolve("snap.json"))) {
            // The snapshot command writes the JSON snapshot straight into snap.json through
            // setOutput.
            new CommandScope("snapshot")
                    .addArgumentValue("url", URL + "?currentSchema=reports_snap")
                    .addArgumentValue("username", "postgres")
                    .addArgumentValue("defaultSchemaName", "reports_snap")
                    .addArgumentValue("snapshotFormat", "json")
                    .setOutput(out)
                    .execute();
        }
    }

    private static DatabaseSnapshot parseStreaming(ResourceAccessor resourceAccessor) throws Exception {
        try (InputStream stream = Files.newInputStream(dir.resolve("snap.json"))) {
            return parseStreaming(stream, "snap.json", resourceAccessor);
        }
    }

    private static DatabaseSnapshot parseStreaming(InputStream stream, String path, ResourceAccessor resourceAccessor) throws Exception {
        // The streaming method is private, so it is looked up by its exact parameter types and
        // made accessible.
        Method parseStreaming = JacksonStreamingJsonSnapshotParser.class.getDeclaredMethod("parseStreaming", InputStream.class, String.class, ResourceAccessor.class);
        parseStreaming.setAccessible(true);
        try {
            return (DatabaseSnapshot) parseStreaming.invoke(new JacksonStreamingJsonSnapshotParser(), stream, path, resourceAccessor);
        } catch (InvocationTargetException e) {
            // Unwrapping the reflection wrapper lets tests assert on the parser's own exception
            // type.
            throw (Exception) e.getCause();
        }
    }

    private static DatabaseSnapshot parseResource(String path) throws Exception {
        // The scope's resource accessor finds the test fixture files under the given path.
        ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
        try (InputStream stream = resourceAccessor.get(path).openInputStream()) {
            return parseStreaming(stream, path, resourceAccessor);
        }
    }

    @Test
    void theStreamedSnapshotEqualsTheLiveSchema() throws Exception {
        DatabaseSnapshot fromFile = parseStreaming(Scope.getCurrentScope().getResourceAccessor());
        assertTrue(fromFile instanceof ProRestoredDatabaseSnapshot);
        // Every reference in the file found its target, so nothing is recorded as unresolved.
        assertTrue(((ProRestoredDatabaseSnapshot) fromFile).getUnresolvedReferences().isEmpty());
        ForeignKey foreignKey = fromFile.get(ForeignKey.class).iterator().next();
        // assertSame proves the foreign key points at the very Table instance held in the
        // snapshot, not an equal copy.
        assertSame(fromFile.get(new Table().setName("reports_customer").setSchema(null, "reports_snap")), foreignKey.getPrimaryKeyTable());

        Database live = DatabaseFactory.getInstance().openDatabase(URL + "?currentSchema=reports_snap", "postgres", null, null, null);
        live.setDefaultSchemaName("reports_snap");
        DatabaseSnapshot liveSnapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(SCHEMA, live, new SnapshotControl(live));
        // Both sides get the same default schema, so object names compare equal in the diff.
        fromFile.getDatabase().setDefaultSchemaName("reports_snap");
        DiffResult diff = DiffGeneratorFactory.getInstance().compare(fromFile, liveSnapshot,
                new CompareControl(new CompareControl.SchemaComparison[]{new CompareControl.SchemaComparison(SCHEMA, SCHEMA)}, liveSnapshot.getSnapshotControl().getTypesToInclude()));
        assertTrue(diff.getMissingObjects().isEmpty(), diff.getMissingObjects().toString());
        assertTrue(diff.getUnexpectedObjects().isEmpty(), diff.getUnexpectedObjects().toString());
        // The message supplier runs only on failure and joins each changed object's differences.
        assertTrue(diff.getChangedObjects().isEmpty(), () -> diff.getChangedObjects().values().stream().map(d -> d.getDifferences().toString()).collect(java.util.stream.Collectors.joining()));
        live.close();
    }

    @Test
    void anObjectReferringToOneTheFileLacksIsLeftOutAndObjectsBeforeTheDatabaseAreRefused() throws Exception {
        ProRestoredDatabaseSnapshot snapshot = (ProRestoredDatabaseSnapshot) parseResource("reports/dangling-snapshot.json");
        // A missing target is recorded as "class name#id" of the object that was referred to.
        assertEquals(Collections.singleton("liquibase.structure.core.Table#t1"), snapshot.getUnresolvedReferences());
        // The column refers to the missing table t1, so it is left out rather than kept
        // half-linked.
        assertTrue(snapshot.get(Column.class).isEmpty());

        LiquibaseParseException e = assertThrows(LiquibaseParseException.class, () -> parseResource("reports/objects-first-snapshot.json"));
        // Objects can only be built once the database section is known, so the reverse order is
        // refused.
        assertTrue(e.getMessage().contains("must contain 'database' section before 'objects'"), e.getMessage());
    }

    @Test
    void withoutALicenceTheHostsParserReadsTheFile() throws Exception {
        // Going through public parse leaves the licence check in force, so the host's parser reads
        // the file.
        DatabaseSnapshot snapshot = new JacksonStreamingJsonSnapshotParser().parse("snap.json", new DirectoryResourceAccessor(dir.toFile()));
        assertFalse(snapshot instanceof ProRestoredDatabaseSnapshot);
        // Two tables: the view created in setup is not counted among them.
        assertEquals(2, snapshot.get(Table.class).size());
    }
}
