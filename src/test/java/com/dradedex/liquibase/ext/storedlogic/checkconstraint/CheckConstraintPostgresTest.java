package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.DisableCheckConstraintChange;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.command.core.DiffChangelogCommandStep;
import liquibase.command.core.UpdateCountCommandStep;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.command.core.helpers.PreCompareCommandStep;
import liquibase.command.core.helpers.ReferenceDbUrlConnectionCommandStep;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.executor.ExecutorService;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.core.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Check constraints (no licence check) on the PostgreSQL of this machine, schemas
 * storedlogic_cc_a and storedlogic_cc_b, outside the search path.
 */
class CheckConstraintPostgresTest {

    private Database database;

    @BeforeEach
    void setUp() throws Exception {
        database = DatabaseFactory.getInstance().openDatabase("jdbc:postgresql://127.0.0.1:5432/test", "postgres", null, null, new ClassLoaderResourceAccessor());
        Connection connection = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
        connection.createStatement().execute(new String(getClass().getClassLoader().getResourceAsStream("storedlogic/pg-checks.sql").readAllBytes(), StandardCharsets.UTF_8));
        connection.commit();
    }

    @AfterEach
    void tearDown() throws Exception {
        database.close();
    }

    @Test
    void snapshotsOfTwoSchemasListTheConstraintsAndDiffChangelogFixesThem(@TempDir Path dir) throws Exception {
        assertEquals(List.of("storedlogic_price_pos: ((price >= (0)::numeric))", "storedlogic_qty_pos: ((qty > 0))"), constraints("storedlogic_cc_a", "storedlogic_order"));
        assertEquals(List.of("storedlogic_n_pos: ((n > 0))"), constraints("storedlogic_cc_b", "storedlogic_line"));
        // a table snapshotted on its own, after the schema snapshots above, queries its own constraints
        Table lineTable = SnapshotGeneratorFactory.getInstance().createSnapshot(new Table(null, "storedlogic_cc_b", "storedlogic_line"), database);
        assertEquals("storedlogic_n_pos", ((List<CheckConstraint>) lineTable.getAttribute("checkConstraints", List.class)).get(0).getName());

        Path changelog = dir.resolve("changelog.xml");
        new CommandScope(DiffChangelogCommandStep.COMMAND_NAME)
                .addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, database)
                .addArgumentValue(ReferenceDbUrlConnectionCommandStep.REFERENCE_DATABASE_ARG, database)
                .addArgumentValue(PreCompareCommandStep.REFERENCE_SCHEMAS_ARG, "storedlogic_cc_a")
                .addArgumentValue(PreCompareCommandStep.SCHEMAS_ARG, "storedlogic_cc_b")
                .addArgumentValue(PreCompareCommandStep.DIFF_TYPES_ARG, "checkconstraint")
                .addArgumentValue(DiffChangelogCommandStep.CHANGELOG_FILE_ARG, changelog.toString())
                .execute();
        String text = Files.readString(changelog);
        String changes = text.lines().filter(line -> line.contains("CheckConstraint ")).map(line -> line.trim())
                .sorted().collect(Collectors.joining("\n"));
        assertEquals("<storedlogic:addCheckConstraint constraintName=\"storedlogic_price_pos\" disabled=\"false\" tableName=\"storedlogic_order\">((price &gt;= (0)::numeric))</storedlogic:addCheckConstraint>\n"
                + "<storedlogic:addCheckConstraint constraintName=\"storedlogic_qty_pos\" disabled=\"false\" tableName=\"storedlogic_order\">((qty &gt; 0))</storedlogic:addCheckConstraint>\n"
                + "<storedlogic:dropCheckConstraint constraintName=\"storedlogic_n_pos\" tableName=\"storedlogic_line\"/>\n"
                + "<storedlogic:dropCheckConstraint constraintName=\"storedlogic_price_pos\" tableName=\"storedlogic_order\"/>", changes, text);
    }

    @Test
    void updateAddsValidatesAndDropsAConstraint() throws Exception {
        database.setLiquibaseSchemaName("storedlogic_cc_a");
        updateCount(1);
        assertEquals("false CHECK ((id > 0)) NOT VALID", state());
        updateCount(1);
        assertEquals("true CHECK ((id > 0))", state());
        updateCount(1);
        assertNull(state());

        DisableCheckConstraintChange disable = new DisableCheckConstraintChange();
        disable.setTableName("storedlogic_order");
        disable.setConstraintName("storedlogic_id_pos");
        assertTrue(disable.validate(database).getErrorMessages().get(0).contains("not supported on postgresql"), "PostgreSQL cannot disable a check constraint");
    }

    private List<String> constraints(String schema, String table) throws Exception {
        DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(new CatalogAndSchema(null, schema), database, new SnapshotControl(database));
        Table found = snapshot.get(Table.class).stream().filter(t -> t.getName().equals(table)).findFirst().orElseThrow();
        List<CheckConstraint> onTable = found.getAttribute("checkConstraints", List.class);
        return onTable.stream().map(c -> c.getName() + ": " + c.getBody()).collect(Collectors.toList());
    }

    private String state() throws Exception {
        List<String> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database).queryForList(new RawSqlStatement(
                "select convalidated || ' ' || pg_get_constraintdef(oid) from pg_constraint where conname = 'storedlogic_id_pos'"), String.class);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private void updateCount(int count) throws Exception {
        Scope.child(Scope.Attr.resourceAccessor.name(), new ClassLoaderResourceAccessor(), () -> new CommandScope(UpdateCountCommandStep.COMMAND_NAME)
                .addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, database)
                .addArgumentValue(UpdateCountCommandStep.CHANGELOG_FILE_ARG, "storedlogic/pg-check-types.xml")
                .addArgumentValue(UpdateCountCommandStep.COUNT_ARG, count)
                .execute());
    }
}
