/*
 * Runs flow validate on a flow.yaml written into a temporary directory, inside a child scope that
 * sets the resource accessor and the liquibase.proStrict value. validate returns the command's
 * results. errorOf expects a CommandExecutionException and returns its message for the tests to
 * search.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.flow.file.FlowFileLoad;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandResults;
import liquibase.command.CommandScope;
import liquibase.exception.CommandExecutionException;
import liquibase.resource.DirectoryResourceAccessor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class FlowValidateCommandStepTest {

    @TempDir
    Path dir;

    /**
     * proStrict is chosen per call. With false, the first test's missing include passes
     * validation; with true, the same missing include becomes an error.
     */
    private CommandResults validate(boolean proStrict, String... flowFileLines) throws Exception {
        Files.write(dir.resolve("flow.yaml"), String.join("\n", flowFileLines).getBytes());
        Map<String, Object> scopeValues = new HashMap<>();
        scopeValues.put(Scope.Attr.resourceAccessor.name(), new DirectoryResourceAccessor(dir.toFile()));
        scopeValues.put("liquibase.proStrict", proStrict);
        return Scope.child(scopeValues, () -> new CommandScope(FlowValidateCommandStep.COMMAND_NAME)
                .addArgumentValue(FlowValidateCommandStep.FLOW_FILE, "flow.yaml")
                .execute());
    }

    private String errorOf(boolean proStrict, String... flowFileLines) {
        return assertThrows(CommandExecutionException.class, () -> validate(proStrict, flowFileLines)).getMessage();
    }

    @Test
    void aValidFlowFileGivesItsLoadToTheFlowCommand() throws Exception {
        // child.yaml is created so that the nested flow reference in stage one resolves.
        Files.write(dir.resolve("child.yaml"), "stages: {}".getBytes());
        CommandResults results = validate(false,
                "include: {DB: missing.yaml}",
                "stages:",
                "  one:",
                "    actions:",
                "      - {type: shell, command: echo hi}",
                "      - {type: liquibase, command: flow, cmdArgs: {flowFile: child.yaml}}",
                "      - {type: liquibase, command: status, cmdArgs: {changelogFile: c.xml}, globalArgs: {url: 'jdbc:h2:mem:flowvalidate'}}");

        assertEquals(Boolean.TRUE, results.getResult("validated"));
        // The results hold the loaded flow under flowFilePath. Nested flow files are mapped to the
        // stage that calls them, and includes are kept by name: DB stays even though missing.yaml
        // does not exist.
        FlowFileLoad load = (FlowFileLoad) results.getResult("flowFilePath");
        assertEquals(3, load.flowFile.getStages().get("one").getActions().size());
        assertEquals(Collections.singletonMap("child.yaml", "one"), load.nestedFlowFiles);
        assertTrue(load.includes.containsKey("DB"));
    }

    @Test
    void aBrokenFlowFileIsReported() {
        assertTrue(errorOf(false, "stages:", "  one:", "    actons: []").contains("Unable to find property 'actons'"));
        assertTrue(errorOf(false, "stages:", "  one:", "    actions:", "      - {type: shel, command: echo}")
                .contains("Unable to locate action 'shel'"));
        assertTrue(errorOf(true, "include: {DB: missing.yaml}", "stages: {}")
                .contains("The file 'missing.yaml' was not found"));

        // All faults in one stage come back in a single message, each prefixed with the stage name
        // and the action's number counted from 1. Action 1 has an unknown command. Action 2 has an
        // unresolved variable and an invalid global argument. Action 3 has an empty shell command.
        String message = errorOf(false,
                "stages:",
                "  one:",
                "    actions:",
                "      - {type: liquibase, command: updte}",
                "      - type: liquibase",
                "        command: update",
                "        cmdArgs: {url: '${NOPE}', changelogFile: c.xml}",
                "        globalArgs: {log_level: FINE}",
                "      - {type: shell, command: ''}");
        assertTrue(message.contains("Stage 'one', action 1 ('liquibase' updte): Unable to locate command [updte]"), message);
        assertTrue(message.contains("LOG_LEVEL"), message);
        assertTrue(message.contains("url : ${NOPE}"), message);
        assertTrue(message.contains("Stage 'one', action 3 ('shell' ): Command cannot be empty."), message);
    }
}
