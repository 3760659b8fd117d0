package com.dradedex.liquibase.ext.storedlogic;

import com.dradedex.liquibase.ext.storedlogic.function.Function;
import com.dradedex.liquibase.ext.storedlogic.function.FunctionSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.change.CreateFunctionChange;
import com.dradedex.liquibase.ext.storedlogic.function.change.DropFunctionChange;
import com.dradedex.liquibase.ext.storedlogic.storedproc.StoredProcedureSnapshotGenerator;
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
import liquibase.command.core.UpdateCountCommandStep;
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
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Stored logic on the PostgreSQL of this machine (schema storedlogic_diff in the databases test
 * and postgres). The snapshot generators refuse without a licence, so the snapshot and diff start
 * behind that check: the generators' own addTo/snapshotObject fill the objects, from there the
 * host's comparator, DiffResult and DiffToChangeLog run as in diff-changelog.
 */
class StoredLogicPostgresTest {

    private static final String SCHEMA = "storedlogic_diff";

    private Database reference;
    private Database comparison;

    @BeforeEach
    void setUp() throws Exception {
        reference = open("test", "storedlogic/pg-ref.sql");
        comparison = open("postgres", "storedlogic/pg-cmp.sql");
    }

    @AfterEach
    void tearDown() throws Exception {
        reference.close();
        comparison.close();
    }

    @Test
    void snapshotListsFunctionsProceduresAndTriggersBehindTheLicenceCheck() throws Exception {
        FunctionSnapshotGenerator functions = new FunctionSnapshotGenerator();
        assertEquals(SnapshotGenerator.PRIORITY_NONE, functions.getPriority(Function.class, reference), "licence check refuses");
        assertFalse(new Function().snapshotByDefault(), "host's snapshotByDefault asks the licence");

        DatabaseSnapshot snapshot = snapshot(reference);
        Map<String, StoredDatabaseLogic<?>> found = byName(storedLogic(snapshot));

        assertEquals(List.of("storedlogic_add(a integer, b integer)", "storedlogic_add(a numeric, b numeric)", "storedlogic_clear",
                "storedlogic_item_stamp", "storedlogic_item_touch", "storedlogic_touch()"), new ArrayList<>(found.keySet()));
        assertTrue(found.get("storedlogic_add(a integer, b integer)").getBody().contains("SELECT a + b"));
        assertEquals("storedlogic_add", ((Function) found.get("storedlogic_add(a numeric, b numeric)")).getFunctionName());
        assertTrue(found.get("storedlogic_clear").getBody().startsWith("CREATE OR REPLACE PROCEDURE storedlogic_diff.storedlogic_clear()"));
        Trigger stamp = (Trigger) found.get("storedlogic_item_stamp");
        assertEquals("storedlogic_item", stamp.getTableName());
        assertFalse(stamp.isDisabled());
        assertTrue(stamp.getBody().startsWith("CREATE TRIGGER storedlogic_item_stamp BEFORE INSERT ON storedlogic_diff.storedlogic_item"));

        // an example of one overload, as a user would ask for it, reads that overload
        Function example = new Function().setName("storedlogic_add(a numeric, b numeric)").setSchema(new Schema((String) null, SCHEMA));
        StoredDatabaseLogic<?> one = (StoredDatabaseLogic<?>) ((AbstractStoredDatabaseLogicSnapshotGenerator) functions).snapshotObject(example, snapshot);
        assertTrue(one.getBody().contains("RETURNS numeric"));
    }

    @Test
    void diffChangelogInlineAndAsExternalFiles(@TempDir Path dir) throws Exception {
        DiffResult diff = diff();
        assertEquals(1, diff.getChangedObjects(Function.class).size());
        assertEquals(1, diff.getMissingObjects(Trigger.class).size());

        Path inline = dir.resolve("inline/changelog.xml");
        Files.createDirectories(inline.getParent());
        Scope.child(Collections.singletonMap("liquibase.pro.sql.inline", true), () ->
                new DiffToChangeLog(diff, new DiffOutputControl(false, true, false, null)).print(inline.toString()));
        String text = Files.readString(inline);
        assertTrue(text.contains(":createFunction functionName=\"storedlogic_add\" schemaName=\"storedlogic_diff\"")
                && text.contains(">CREATE OR REPLACE FUNCTION storedlogic_diff.storedlogic_add(a integer, b integer)"), text);
        assertTrue(text.contains("SELECT a + b $function$"), text);
        assertTrue(text.contains("createTrigger") && text.contains("triggerName=\"storedlogic_item_stamp\""), text);
        assertFalse(Files.exists(dir.resolve("inline/objects")));

        Path external = dir.resolve("external/changelog.xml");
        Files.createDirectories(external.getParent());
        new DiffToChangeLog(diff(), new DiffOutputControl(false, true, false, null)).print(external.toString());
        text = Files.readString(external);
        String path = text.replaceFirst("(?s).*:createFunction [^>]*path=\"([^\"]+)\".*", "$1");
        assertTrue(path.matches("objects-\\d+/storedlogic_diff/function/storedlogic_add-\\w{8}\\.sql"), text);
        String sql = Files.readString(dir.resolve("external").resolve(path));
        assertTrue(sql.contains("SELECT a + b $function$"), sql);
        assertTrue(text.contains("relativeToChangelogFile=\"true\""), text);
    }

    @Test
    void createFunctionBehindItsCheckAndDropFunctionRun() throws Exception {
        CreateFunctionChange create = new CreateFunctionChange();
        create.setFunctionName("storedlogic_dbl");
        create.setSchemaName(SCHEMA);
        create.setFunctionBody("CREATE FUNCTION storedlogic_diff.storedlogic_dbl(a integer) RETURNS integer LANGUAGE sql AS $$ SELECT a * 2 $$");
        assertTrue(create.validate(reference).getErrorMessages().get(0).contains("requires a valid Liquibase Pro license"));

        reference.execute(create.generateStatements(reference), null);
        assertEquals(14, query("select storedlogic_diff.storedlogic_dbl(7)"));

        DropFunctionChange drop = new DropFunctionChange();
        drop.setFunctionName("storedlogic_add");
        drop.setSchemaName(SCHEMA);
        drop.setArguments("integer, integer");
        assertFalse(drop.validate(reference).hasErrors());
        reference.execute(drop.generateStatements(reference), null);
        assertEquals(1, query("select count(*) from pg_proc p join pg_namespace n on n.oid = p.pronamespace where nspname = '" + SCHEMA + "' and proname = 'storedlogic_add'"));
    }

    @Test
    void updateCreatesDisablesEnablesAndDropsATrigger() throws Exception {
        reference.setLiquibaseSchemaName(SCHEMA);
        updateCount(1);
        assertEquals("D", query("select tgenabled from pg_trigger where tgname = 'storedlogic_upd_trg'").toString());
        updateCount(1);
        assertEquals("O", query("select tgenabled from pg_trigger where tgname = 'storedlogic_upd_trg'").toString());
        updateCount(1);
        assertEquals(0, query("select count(*) from pg_trigger where tgname = 'storedlogic_upd_trg'"));
    }

    @Test
    void updateRenamesATrigger() throws Exception {
        reference.setLiquibaseSchemaName(SCHEMA);
        updateCount("storedlogic/pg-rename-trigger.xml", 1);
        assertEquals(List.of("storedlogic_item_stamp", "storedlogic_item_touched"), Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", reference)
                .queryForList(new RawSqlStatement("select tgname from pg_trigger where tgrelid = 'storedlogic_diff.storedlogic_item'::regclass order by tgname"), String.class));
    }

    private void updateCount(int count) throws Exception {
        updateCount("storedlogic/pg-triggers.xml", count);
    }

    private void updateCount(String changelog, int count) throws Exception {
        Scope.child(Scope.Attr.resourceAccessor.name(), new ClassLoaderResourceAccessor(), () -> new CommandScope(UpdateCountCommandStep.COMMAND_NAME)
                .addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, reference)
                .addArgumentValue(UpdateCountCommandStep.CHANGELOG_FILE_ARG, changelog)
                .addArgumentValue(UpdateCountCommandStep.COUNT_ARG, count)
                .execute());
    }

    private Object query(String sql) throws Exception {
        Object value = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", reference)
                .queryForObject(new RawSqlStatement(sql), Object.class);
        return value instanceof Number ? ((Number) value).intValue() : value;
    }

    private DiffResult diff() throws Exception {
        DatabaseSnapshot ref = snapshot(reference);
        DatabaseSnapshot cmp = snapshot(comparison);
        CompareControl compareControl = new CompareControl();
        DiffResult diff = new DiffResult(ref, cmp, compareControl);
        Map<String, StoredDatabaseLogic<?>> cmpObjects = byName(storedLogic(cmp));
        for (StoredDatabaseLogic<?> object : storedLogic(ref)) {
            StoredDatabaseLogic<?> other = cmpObjects.remove(object.getName());
            if (other == null) {
                diff.addMissingObject(object);
            } else {
                ObjectDifferences differences = DatabaseObjectComparatorFactory.getInstance().findDifferences(object, other, reference, compareControl);
                if (differences.hasDifferences()) {
                    diff.addChangedObject(object, differences);
                }
            }
        }
        cmpObjects.values().forEach(diff::addUnexpectedObject);
        return diff;
    }

    private static DatabaseSnapshot snapshot(Database database) throws Exception {
        return SnapshotGeneratorFactory.getInstance().createSnapshot(new CatalogAndSchema(null, SCHEMA), database,
                new SnapshotControl(database, Schema.class, Table.class, Function.class, StoredProcedure.class, Trigger.class));
    }

    /**
     * The generators' own addTo, then snapshotObject for each object found, as the snapshot
     * would call them with a licence.
     */
    private static List<StoredDatabaseLogic<?>> storedLogic(DatabaseSnapshot snapshot) throws Exception {
        Schema schema = snapshot.get(Schema.class).iterator().next();
        List<StoredDatabaseLogic<?>> objects = new ArrayList<>();
        AbstractStoredDatabaseLogicSnapshotGenerator[] generators = {new FunctionSnapshotGenerator(), new StoredProcedureSnapshotGenerator(), new TriggerSnapshotGenerator()};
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

    private static Database open(String databaseName, String script) throws Exception {
        Database database = DatabaseFactory.getInstance().openDatabase("jdbc:postgresql://127.0.0.1:5432/" + databaseName, "postgres", null, null, new ClassLoaderResourceAccessor());
        try (InputStream in = StoredLogicPostgresTest.class.getClassLoader().getResourceAsStream(script)) {
            Connection connection = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            connection.createStatement().execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            connection.commit();
        }
        return database;
    }
}
