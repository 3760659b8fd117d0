package com.dradedex.liquibase.ext.appdba.sequence;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandScope;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChangedSequenceChangeGeneratorAppDBATest {

    static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

    @TempDir
    Path dir;

    @Test
    void aChangedStartValueBecomesDropAndCreateWithTheSettingOn() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "postgres", "")) {
            c.createStatement().execute("DROP SCHEMA IF EXISTS appdba_seq_a CASCADE; DROP SCHEMA IF EXISTS appdba_seq_b CASCADE;"
                    + "CREATE SCHEMA appdba_seq_a; CREATE SCHEMA appdba_seq_b;"
                    + "CREATE SEQUENCE appdba_seq_a.appdba_s START WITH 100; CREATE SEQUENCE appdba_seq_b.appdba_s START WITH 1");
            Path changelog = dir.resolve("diff.xml");
            Scope.child(Map.of("dradedex.liquibase.appdba.dropAndRecreateSequencesForChangeInStartValue", "true"), () ->
                    new CommandScope("diffChangelog").addArgumentValue("url", URL).addArgumentValue("username", "postgres")
                            .addArgumentValue("defaultSchemaName", "appdba_seq_b").addArgumentValue("referenceUrl", URL)
                            .addArgumentValue("referenceUsername", "postgres").addArgumentValue("referenceDefaultSchemaName", "appdba_seq_a")
                            .addArgumentValue("diffTypes", "sequences").addArgumentValue("changelogFile", changelog.toString())
                            .execute());
            String xml = Files.readString(changelog);
            assertTrue(xml.matches("(?s).*<dropSequence sequenceName=\"appdba_s\"/>.*<createSequence [^>]*startValue=\"100\"/>.*"), xml);
        }
    }
}
