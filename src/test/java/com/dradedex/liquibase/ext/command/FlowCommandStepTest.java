package com.dradedex.liquibase.ext.command;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;

import liquibase.Scope;
import liquibase.command.CommandFailedException;
import liquibase.command.CommandScope;
import liquibase.resource.DirectoryResourceAccessor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class FlowCommandStepTest {

    private static final String CHANGELOG = "<databaseChangeLog xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
            + "  xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-latest.xsd\">\n"
            + "  <changeSet id=\"1\" author=\"flow\"><createTable tableName=\"flow_test_person\"><column name=\"id\" type=\"int\"/></createTable></changeSet>\n"
            + "</databaseChangeLog>\n";

    @TempDir
    Path dir;

    private void write(String name, String... lines) throws Exception {
        Files.write(dir.resolve(name), String.join("\n", lines).getBytes());
    }

    private Object runFlow(String flowFile) throws Exception {
        return Scope.child(Collections.singletonMap(Scope.Attr.resourceAccessor.name(), new DirectoryResourceAccessor(dir.toFile())), () -> {
            try {
                return new CommandScope(FlowCommandStep.COMMAND_NAME).addArgumentValue(FlowCommandStep.FLOW_FILE, flowFile).execute();
            } catch (Exception e) {
                return e;
            }
        });
    }

    private static CommandFailedException findFailure(Object result) {
        Throwable t = result instanceof Throwable ? (Throwable) result : null;
        while (t != null && !(t instanceof CommandFailedException)) {
            t = t.getCause();
        }
        return (CommandFailedException) t;
    }

    @Test
    void flowRunsItsStagesInOrderAndEndsWithTheExitActionsCode() throws Exception {
        String log = dir.resolve("log.txt").toString();
        write("changelog.xml", CHANGELOG);
        write("db.yaml", "url: jdbc:h2:mem:flowtest;DB_CLOSE_DELAY=-1");
        write("flow.yaml",
                "globalVariables:",
                "  LOG: " + log,
                "  ENV: dev",
                "  UPDATE_ARGS: changelogFile=changelog.xml",
                "  CODE: '3'",
                "include:",
                "  DB: db.yaml",
                "stages:",
                "  deploy:",
                "    globalArgs: {url: '${DB.url}'}",
                "    actions:",
                "      - type: liquibase",
                "        command: update",
                "        cmdArgs:",
                "          ${UPDATE_ARGS}",
                "      - type: shell",
                "        command: echo \"deployed in ${ENV}\" >> ${LOG}",
                "  prodOnly:",
                "    condition: ${ENV} == \"prod\"",
                "    actions:",
                "      - {type: shell, command: 'echo prod >> ${LOG}'}",
                "  stop:",
                "    actions:",
                "      - {type: shell, command: 'echo skipped >> ${LOG}', condition: \"'${ENV}' == 'prod'\"}",
                "      - {type: control, cmdArgs: {exitCode: '${CODE}', exitMessage: stopped}}",
                "  afterExit:",
                "    actions:",
                "      - {type: shell, command: 'echo after >> ${LOG}'}",
                "endStage:",
                "  actions:",
                "    - {type: shell, command: 'echo end >> ${LOG}'}");

        Object result = runFlow("flow.yaml");
        CommandFailedException failure = findFailure(result);

        assertNotNull(failure, String.valueOf(result));
        assertEquals(3, failure.getExitCode());
        assertEquals("stopped", failure.getMessage());
        assertEquals(List.of("deployed in dev", "end"), Files.readAllLines(dir.resolve("log.txt")));
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:flowtest;DB_CLOSE_DELAY=-1");
             ResultSet rs = connection.createStatement().executeQuery("select count(*) from information_schema.tables where table_name = 'FLOW_TEST_PERSON'")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    void aFailingShellActionSetsTheExitCodeAndANestedFlowLeavesItsParentsOutputFileOpen() throws Exception {
        write("changelog.xml", CHANGELOG);
        write("child.yaml",
                "stages:",
                "  child:",
                "    actions:",
                "      - {type: shell, command: 'true'}");
        write("parent.yaml",
                "stages:",
                "  parent:",
                "    globalArgs: {outputFile: " + dir.resolve("out.txt") + ", url: 'jdbc:h2:mem:flownested;DB_CLOSE_DELAY=-1'}",
                "    actions:",
                "      - {type: liquibase, command: flow, cmdArgs: {flowFile: child.yaml}}",
                "      - {type: liquibase, command: status, cmdArgs: {changelogFile: changelog.xml}}",
                "      - {type: shell, command: 'exit 4'}");

        Object result = runFlow("parent.yaml");
        CommandFailedException failure = findFailure(result);

        assertNotNull(failure, String.valueOf(result));
        assertEquals(4, failure.getExitCode());
        String output = new String(Files.readAllBytes(dir.resolve("out.txt")));
        assertTrue(output.contains("1 changeset has not been applied"), output);
    }
}
