package com.dradedex.liquibase.ext.appdba.diff.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.command.core.DiffCommandStep;
import liquibase.diff.DiffResult;
import liquibase.diff.ObjectDifferences;
import liquibase.structure.core.Table;
import org.junit.jupiter.api.Test;

class TableComparatorAppDBATest {

    static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

    private static Map<?, ObjectDifferences> changedTables() throws Exception {
        DiffResult result = (DiffResult) new CommandScope("diff").addArgumentValue("url", URL).addArgumentValue("username", "postgres")
                .addArgumentValue("defaultSchemaName", "appdba_cmp_b").addArgumentValue("referenceUrl", URL)
                .addArgumentValue("referenceUsername", "postgres").addArgumentValue("referenceDefaultSchemaName", "appdba_cmp_a")
                .setOutput(new java.io.ByteArrayOutputStream())
                .execute().getResult(DiffCommandStep.DIFF_RESULT);
        return result.getChangedObjects(Table.class);
    }

    @Test
    void diffReportsAFillfactorDifferenceOnlyWithTheSettingOn() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "postgres", "")) {
            c.createStatement().execute("DROP SCHEMA IF EXISTS appdba_cmp_a CASCADE; DROP SCHEMA IF EXISTS appdba_cmp_b CASCADE;"
                    + "CREATE SCHEMA appdba_cmp_a; CREATE SCHEMA appdba_cmp_b;"
                    + "CREATE TABLE appdba_cmp_a.appdba_t (id int) WITH (fillfactor=70); CREATE TABLE appdba_cmp_b.appdba_t (id int)");
            Scope.child(Map.of("dradedex.liquibase.appdba.storageoptions.enable", "true"), () -> {
                Map<?, ObjectDifferences> changed = changedTables();
                assertEquals(1, changed.size());
                ObjectDifferences differences = changed.values().iterator().next();
                assertEquals("WITH (fillfactor=70)", differences.getDifference("storageOptions").getReferenceValue());
            });
            assertTrue(changedTables().isEmpty());
        }
    }
}
