package com.dradedex.liquibase.ext.appdba.serializer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import liquibase.Scope;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.command.CommandScope;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.DirectoryResourceAccessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLChangeLogSerializerAppDBATest {

    static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

    @TempDir
    Path dir;

    @Test
    void generatedChangelogCarriesTheScriptChecksumAndParsesAgain() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "postgres", "")) {
            c.createStatement().execute("DROP SCHEMA IF EXISTS appdba_ser CASCADE; CREATE SCHEMA appdba_ser; CREATE TABLE appdba_ser.appdba_t (id int)");
            Scope.child(Map.of("dradedex.liquibase.appdba.scriptChecksum", "abc123"), () ->
                    new CommandScope("generateChangelog").addArgumentValue("url", URL).addArgumentValue("username", "postgres")
                            .addArgumentValue("defaultSchemaName", "appdba_ser")
                            .addArgumentValue("changelogFile", dir.resolve("gen.xml").toString()).execute());
            DirectoryResourceAccessor resources = new DirectoryResourceAccessor(dir);
            DatabaseChangeLog changeLog = ChangeLogParserFactory.getInstance().getParser("gen.xml", resources)
                    .parse("gen.xml", new ChangeLogParameters(), resources);
            assertEquals(1, changeLog.getChangeSets().size());
            assertEquals("abc123", changeLog.getChangeSets().get(0).getAttribute("scriptChecksum"));
        }
    }
}
