package com.dradedex.liquibase.ext.storedlogic.view;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import liquibase.command.CommandScope;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * diff-changelog of a view missing from the target (PostgreSQL databases test and postgres,
 * schema storedlogic_view) with the stored-logic path set.
 */
class MissingViewExternalFileChangeGeneratorTest {

    @Test
    void diffChangelogWritesTheMissingViewToAFile(@TempDir Path dir) throws Exception {
        execute("test", "create view storedlogic_view.storedlogic_v as select 1 as n");
        execute("postgres", "");
        Path changelog = dir.resolve("changelog.xml");
        System.setProperty("dradedex.liquibase.storedlogic.path", dir.resolve("objects").toString());
        try {
            new CommandScope("diffChangelog")
                    .addArgumentValue("url", "jdbc:postgresql://127.0.0.1:5432/postgres")
                    .addArgumentValue("username", "postgres")
                    .addArgumentValue("defaultSchemaName", "storedlogic_view")
                    .addArgumentValue("referenceUrl", "jdbc:postgresql://127.0.0.1:5432/test")
                    .addArgumentValue("referenceUsername", "postgres")
                    .addArgumentValue("referenceDefaultSchemaName", "storedlogic_view")
                    .addArgumentValue("changelogFile", changelog.toString())
                    .execute();
        } finally {
            System.clearProperty("dradedex.liquibase.storedlogic.path");
        }
        String text = Files.readString(changelog);
        String path = text.replaceFirst("(?s).*<createView [^>]*path=\"([^\"]+)\".*", "$1");
        assertTrue(path.matches("view/storedlogic_v_\\d+\\.sql") && text.contains("viewName=\"storedlogic_v\""), text);
        assertFalse(text.contains("SELECT 1"), text);
        assertEquals("SELECT 1 AS n;", Files.readString(dir.resolve("objects").resolve(path)));
    }

    private static void execute(String database, String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + database, "postgres", null)) {
            connection.createStatement().execute("drop schema if exists storedlogic_view cascade; create schema storedlogic_view; " + sql);
        }
    }
}
