/*
 * Runs the flow command end to end on YAML flow files written into a temporary directory for each
 * test. The directory serves as resource accessor, and a console UI service writes into a buffer.
 * runFlow executes the command inside a child scope and returns either its results or the
 * exception it threw. findFailure then walks the cause chain to the CommandFailedException that
 * carries the flow's exit code. Effects are checked through the files that shell actions append
 * to, a command output file, the H2 in-memory database that liquibase actions update, and captured
 * log records.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.logging.structured.StructuredLogFormatter;
import com.dradedex.liquibase.ext.logging.structured.StructuredMdcManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import liquibase.Scope;
import liquibase.command.CommandFailedException;
import liquibase.command.CommandScope;
import liquibase.logging.mdc.MdcManager;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.ui.ConsoleUIService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class FlowCommandStepTest {

    /**
     * A changelog with one changeset that creates flow_test_person. The first test later looks for
     * it in H2's information schema as FLOW_TEST_PERSON, because H2 stores unquoted names in upper
     * case.
     */
    private static final String CHANGELOG = "<databaseChangeLog xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
            + "  xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-latest.xsd\">\n"
            + "  <changeSet id=\"1\" author=\"flow\"><createTable tableName=\"flow_test_person\"><column name=\"id\" type=\"int\"/></createTable></changeSet>\n"
            + "</databaseChangeLog>\n";

    @TempDir
    Path dir;

    /**
     * Receives everything the flow prints through runFlow's console UI. JUnit creates a new
     * instance for each test method, so every test starts with an empty buffer.
     */
    private final ByteArrayOutputStream ui = new ByteArrayOutputStream();

    /**
     * Joins the lines with newline characters, adds no trailing newline, and encodes with the
     * platform default charset.
     */
    private void write(String name, String... lines) throws Exception {
        Files.write(dir.resolve(name), String.join("\n", lines).getBytes());
    }

    private Object runFlow(String flowFile) throws Exception {
        ConsoleUIService uiService = new ConsoleUIService();
        uiService.setOutputStream(new PrintStream(ui, true));
        // The child scope sets the temporary directory as resource accessor, so relative names
        // such as changelog.xml or child.yaml resolve there. It also installs the capturing UI
        // service, and both settings end when the lambda returns.
        return Scope.child(Map.of(Scope.Attr.resourceAccessor.name(), new DirectoryResourceAccessor(dir.toFile()), Scope.Attr.ui.name(), uiService), () -> {
            // Catching inside the lambda turns a failure into the return value, so tests can
            // inspect the exception instead of having runFlow throw it.
            try {
                return new CommandScope(FlowCommandStep.COMMAND_NAME).addArgumentValue(FlowCommandStep.FLOW_FILE, flowFile).execute();
            } catch (Exception e) {
                return e;
            }
        });
    }

    /**
     * Follows getCause until it reaches a CommandFailedException. It returns null when the result
     * is not a Throwable, as when the flow succeeded, or when no exception in the chain is one.
     */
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
        // ENV is dev, so both prod conditions are false: the one on the prodOnly stage and the one
        // on the first action of stop. The included file is read under the name DB, which lets
        // ${DB.url} take its url. UPDATE_ARGS is a variable that expands to the update action's
        // whole cmdArgs entry.
        write("flow.yaml",
                "globalVariables:",
                "  LOG: " + log,
                "  ENV: dev",
                "  UPDATE_ARGS: changelogFile=changelog.xml",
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
                "      - {type: control, cmdArgs: {exitCode: 3, exitMessage: stopped}}",
                "  afterExit:",
                "    actions:",
                "      - {type: shell, command: 'echo after >> ${LOG}'}",
                "endStage:",
                "  actions:",
                "    - {type: shell, command: 'echo end >> ${LOG}'}");

        Object result = runFlow("flow.yaml");
        CommandFailedException failure = findFailure(result);

        // When no CommandFailedException is found, the assertion message shows what runFlow
        // returned instead.
        assertNotNull(failure, String.valueOf(result));
        assertEquals(3, failure.getExitCode());
        assertEquals("stopped", failure.getMessage());
        // The log holds only the deploy stage's echo with ENV filled in, then the endStage echo.
        // Both prod-only echoes are skipped, afterExit never runs once the control action stops
        // the flow with code 3, yet endStage still runs.
        assertEquals(List.of("deployed in dev", "end"), Files.readAllLines(dir.resolve("log.txt")));
        assertFalse(ui.toString().contains("Python"), ui.toString());
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after the flow's connection
        // closes, so this new connection sees the table that the update action created.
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
                "      - {type: shell, command: 'echo child >> " + dir.resolve("child.txt") + "'}");
        // outputFile in the stage's globalArgs sends command output to out.txt. The stage runs the
        // child flow, validates it, runs status on a separate in-memory database, and finally runs
        // a shell command that exits with 4.
        write("parent.yaml",
                "stages:",
                "  parent:",
                "    globalArgs: {outputFile: " + dir.resolve("out.txt") + ", url: 'jdbc:h2:mem:flownested;DB_CLOSE_DELAY=-1'}",
                "    actions:",
                "      - {type: liquibase, command: flow, cmdArgs: {flowFile: child.yaml}}",
                "      - {type: liquibase, command: flow validate, cmdArgs: {flowFile: child.yaml}}",
                "      - {type: liquibase, command: status, cmdArgs: {changelogFile: changelog.xml}}",
                "      - {type: shell, command: 'exit 4'}");

        Object result = runFlow("parent.yaml");
        CommandFailedException failure = findFailure(result);

        assertNotNull(failure, String.valueOf(result));
        // The exit code of the failing shell command becomes the flow's exit code.
        assertEquals(4, failure.getExitCode());
        String output = new String(Files.readAllBytes(dir.resolve("out.txt")));
        // The status output reaches out.txt after the nested flow has run, which shows that the
        // child flow left the parent's output file usable.
        assertTrue(output.contains("1 changeset has not been applied"), output);
        // 'flow validate' runs that command, not its parent 'flow': the child flow ran once.
        assertEquals(List.of("child"), Files.readAllLines(dir.resolve("child.txt")));
    }

    @Test
    void behindTheLicenceCheckTheJsonFlowRecordNamesStagesActionsAndFiles() throws Exception {
        // Unlike the first test's URL, this one has no DB_CLOSE_DELAY. The include only has to
        // load, because no liquibase action here uses it.
        write("db.yaml", "url: jdbc:h2:mem:flowjson");
        write("child.yaml", "stages:", "  child:", "    actions:", "      - {type: shell, command: 'true'}");
        write("flow.yaml",
                "include: {DB: db.yaml}",
                "stages:",
                "  deploy:",
                "    actions:",
                "      - {type: shell, command: echo hi}",
                "      - {type: liquibase, command: flow, cmdArgs: {flowFile: child.yaml}}");
        List<String> records = new ArrayList<>();
        // Keeps only the records whose message is exactly "Flow command complete". Each one is
        // formatted with the structured formatter, whose output the test later parses as JSON.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if ("Flow command complete".equals(record.getMessage())) {
                    records.add(new StructuredLogFormatter().format(record));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The handler sits on the root java.util.logging logger so that records from any logger
        // reach it. It is removed in finally so that it does not keep collecting during later
        // tests.
        Logger.getLogger("").addHandler(handler);
        try {
            // The licence check is the MDC manager's priority: the test names the manager the formatter reads.
            Scope.child(Map.of("liquibase.plugin." + MdcManager.class.getName(), StructuredMdcManager.class), () -> runFlow("flow.yaml"));
        } finally {
            Logger.getLogger("").removeHandler(handler);
        }

        // Takes the last captured record, because the nested child flow completes, and logs the
        // same message, before its parent does.
        JsonNode root = new ObjectMapper().readTree(records.get(records.size() - 1)).get("flowFileRoot");
        assertEquals("deploy", root.at("/stages/stage/1/name").asText(), root.toString());
        assertEquals("echo hi", root.at("/stages/stage/1/actions/1/command").asText());
        assertEquals("DB", root.at("/includedFiles/file/1/name").asText());
        assertEquals("child.yaml", root.at("/flowFilesNested/file/1/name").asText());
        // The nested file entry also records the stage that called it.
        assertEquals("deploy", root.at("/flowFilesNested/file/1/rootStage").asText());
    }
}
