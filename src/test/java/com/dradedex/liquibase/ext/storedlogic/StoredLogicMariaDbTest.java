package com.dradedex.liquibase.ext.storedlogic;

import com.dradedex.liquibase.ext.storedlogic.function.Function;
import com.dradedex.liquibase.ext.storedlogic.function.FunctionSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.storedproc.MySQLStoredProcedureSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;
import com.dradedex.liquibase.ext.storedlogic.trigger.TriggerSnapshotGenerator;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.command.core.UpdateCommandStep;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.diff.DiffResult;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.executor.ExecutorService;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;
import liquibase.structure.core.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Stored logic on the MariaDB of this machine (databases storedlogic_ref and storedlogic_cmp),
 * behind the licence check as in StoredLogicPostgresTest.
 */
class StoredLogicMariaDbTest {

    @Test
    void snapshotAndDiffChangelogOfAFunctionAProcedureAndATrigger(@TempDir Path dir) throws Exception {
        Database reference = open("storedlogic/mariadb-ref.sql");
        Database comparison = open("storedlogic/mariadb-cmp.sql");
        try {
            assertEquals(SnapshotGenerator.PRIORITY_NONE, new MySQLStoredProcedureSnapshotGenerator().getPriority(StoredProcedure.class, reference), "licence check refuses");
            DatabaseSnapshot ref = snapshot(reference, "storedlogic_ref");
            DatabaseSnapshot cmp = snapshot(comparison, "storedlogic_cmp");
            Map<String, StoredDatabaseLogic<?>> found = byName(storedLogic(ref));
            assertEquals(List.of("storedlogic_clear", "storedlogic_dbl", "storedlogic_upper", "storedlogic_upper_upd"), new ArrayList<>(found.keySet()));
            assertEquals("CREATE FUNCTION `storedlogic_dbl`(a int) RETURNS int(11)\n    DETERMINISTIC\nRETURN a * 2", found.get("storedlogic_dbl").getBody());
            assertEquals("CREATE PROCEDURE `storedlogic_clear`()\nDELETE FROM storedlogic_item", found.get("storedlogic_clear").getBody());
            assertEquals("CREATE TRIGGER storedlogic_upper BEFORE INSERT ON storedlogic_item FOR EACH ROW SET NEW.name = UPPER(NEW.name)\n", found.get("storedlogic_upper").getBody());

            CompareControl compareControl = new CompareControl();
            DiffResult diff = new DiffResult(ref, cmp, compareControl);
            Map<String, StoredDatabaseLogic<?>> cmpObjects = byName(storedLogic(cmp));
            for (StoredDatabaseLogic<?> object : found.values()) {
                StoredDatabaseLogic<?> other = cmpObjects.remove(object.getName());
                ObjectDifferences differences = other == null ? null : DatabaseObjectComparatorFactory.getInstance().findDifferences(object, other, reference, compareControl);
                if (other == null) {
                    diff.addMissingObject(object);
                } else if (differences.hasDifferences()) {
                    diff.addChangedObject(object, differences);
                }
            }
            cmpObjects.values().forEach(diff::addUnexpectedObject);
            Path changelog = dir.resolve("changelog.xml");
            Scope.child(Collections.singletonMap("liquibase.pro.sql.inline", true), () ->
                    new DiffToChangeLog(diff, new DiffOutputControl(false, false, false, null)).print(changelog.toString()));
            String text = Files.readString(changelog);
            assertTrue(text.contains("functionName=\"storedlogic_dbl\"") && text.contains(">CREATE OR REPLACE FUNCTION `storedlogic_dbl`(a int)"), text);
            assertTrue(text.contains("triggerName=\"storedlogic_upper\"") && text.contains(">CREATE TRIGGER storedlogic_upper BEFORE INSERT"), text);
            assertFalse(text.contains("storedlogic_clear"), text);
            // dropTrigger can't run on MariaDB: the trigger found only in the target is left out
            assertEquals(1, diff.getUnexpectedObjects(Trigger.class).size());
            assertFalse(text.contains("storedlogic_cmp_upd"), text);

            Path external = dir.resolve("external/changelog.xml");
            Files.createDirectories(external.getParent());
            new DiffToChangeLog(diff, new DiffOutputControl(false, false, false, null)).print(external.toString());
            text = Files.readString(external);
            String path = text.replaceFirst("(?s).*:createFunction [^>]*path=\"([^\"]+)\".*", "$1");
            assertTrue(path.matches("objects-\\d+/function/storedlogic_dbl\\.sql"), text);
            assertTrue(Files.readString(external.resolveSibling(path)).startsWith("CREATE OR REPLACE FUNCTION `storedlogic_dbl`(a int)"));
        } finally {
            reference.close();
            comparison.close();
        }
    }

    @Test
    void updateCreatesATrigger() throws Exception {
        Database database = open("storedlogic/mariadb-cmp.sql");
        try {
            Scope.child(Scope.Attr.resourceAccessor.name(), new ClassLoaderResourceAccessor(), () -> new CommandScope(UpdateCommandStep.COMMAND_NAME)
                    .addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, database)
                    .addArgumentValue(UpdateCommandStep.CHANGELOG_FILE_ARG, "storedlogic/mariadb-trigger.xml")
                    .execute());
            Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                    .execute(new RawSqlStatement("INSERT INTO storedlogic_item VALUES (1, 'MiXed')"));
            assertEquals("mixed", Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                    .queryForObject(new RawSqlStatement("SELECT name FROM storedlogic_item"), String.class));
        } finally {
            database.close();
        }
    }

    private static DatabaseSnapshot snapshot(Database database, String catalog) throws Exception {
        return SnapshotGeneratorFactory.getInstance().createSnapshot(new CatalogAndSchema(catalog, null), database,
                new SnapshotControl(database, Schema.class, Table.class, Function.class, StoredProcedure.class, Trigger.class));
    }

    private static List<StoredDatabaseLogic<?>> storedLogic(DatabaseSnapshot snapshot) throws Exception {
        Schema schema = snapshot.get(Schema.class).iterator().next();
        List<StoredDatabaseLogic<?>> objects = new ArrayList<>();
        AbstractStoredDatabaseLogicSnapshotGenerator[] generators = {new FunctionSnapshotGenerator(), new MySQLStoredProcedureSnapshotGenerator(), new TriggerSnapshotGenerator()};
        Class<?>[] types = {Function.class, StoredProcedure.class, Trigger.class};
        for (int i = 0; i < generators.length; i++) {
            generators[i].addTo(schema, snapshot);
            for (DatabaseObject found : schema.getDatabaseObjects((Class<? extends DatabaseObject>) types[i])) {
                objects.add((StoredDatabaseLogic<?>) generators[i].snapshotObject(found, snapshot));
            }
        }
        return objects;
    }

    private static Map<String, StoredDatabaseLogic<?>> byName(List<StoredDatabaseLogic<?>> objects) {
        return objects.stream().collect(Collectors.toMap(StoredDatabaseLogic::getName, o -> o, (a, b) -> a, TreeMap::new));
    }

    private static Database open(String script) throws Exception {
        String name = script.contains("ref") ? "storedlogic_ref" : "storedlogic_cmp";
        try (Connection setup = java.sql.DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test?allowMultiQueries=true", "root", "");
             InputStream in = StoredLogicMariaDbTest.class.getClassLoader().getResourceAsStream(script)) {
            setup.createStatement().execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return DatabaseFactory.getInstance().openDatabase("jdbc:mariadb://127.0.0.1:3306/" + name, "root", "", null, new ClassLoaderResourceAccessor());
    }
}
