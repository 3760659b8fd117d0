/*
 * Tests the expansion of flow variables. expandVariables replaces ${NAME} in values, including
 * values nested in maps and lists, using the variables map, and leaves keys unchanged. A value
 * that is exactly one placeholder takes the variable's object, not its text. Unknown names stay as
 * written unless the configuration lookup flag is passed. execShellCommandsToExpand runs
 * backtick-quoted values as shell commands and uses their output.
 */
package com.dradedex.liquibase.ext.flow.file;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.Scope;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FlowVariableExpanderTest {

    @Test
    void variablesAreExpandedInValuesButNotInKeys() throws Exception {
        Map<String, Object> variables = new LinkedHashMap<>();
        variables.put("A", "x");
        // B refers to A, so resolving ${B} must expand again, giving "x-y".
        variables.put("B", "${A}-y");
        variables.put("LIST", Arrays.asList(1, 2));
        Map<String, Object> toExpand = new LinkedHashMap<>();
        // The key "${A}" stays literal while the value becomes "x-y/x".
        toExpand.put("${A}", "${B}/${A}");
        toExpand.put("nested", Collections.singletonMap("k", Arrays.asList("${A}", 5)));
        // The whole value is one placeholder, so the List itself is stored and not "[1, 2]".
        toExpand.put("whole", "${LIST}");
        // No variable has this name, so without the configuration flag the text is kept as is.
        toExpand.put("unknown", "${FLOW_TEST_SETTING}");

        Map<String, Object> expanded = FlowVariableExpander.expandVariables(toExpand, variables);

        assertEquals("x-y/x", expanded.get("${A}"));
        assertEquals(Collections.singletonMap("k", Arrays.asList("x", 5)), expanded.get("nested"));
        assertEquals(Arrays.asList(1, 2), expanded.get("whole"));
        assertEquals("${FLOW_TEST_SETTING}", expanded.get("unknown"));
        assertNull(FlowVariableExpander.expandVariables(null, variables));

        // Passing true lets unresolved names be looked up in the Liquibase configuration, here
        // supplied through a scope value.
        Map<String, Object> fromConfiguration = Scope.child(Collections.singletonMap("FLOW_TEST_SETTING", "from-config"),
                () -> FlowVariableExpander.expandVariables(toExpand, variables, true));
        assertEquals("from-config", fromConfiguration.get("unknown"));

    }

    @Test
    void backtickValuesRunAsShellCommands() {
        Map<String, Object> values = new LinkedHashMap<>();
        // Only a value wrapped in backticks is run; "plain" below is left alone.
        values.put("out", "`echo hello`");
        values.put("plain", "echo hello");

        Map<String, Object> expanded = FlowVariableExpander.execShellCommandsToExpand(values);

        assertEquals("hello", expanded.get("out"));
        assertEquals("echo hello", expanded.get("plain"));
        // A command that exits with a nonzero status makes the expansion throw instead of storing
        // its output.
        assertThrows(RuntimeException.class, () -> FlowVariableExpander.execShellCommandsToExpand(Collections.singletonMap("bad", "`exit 2`")));
    }
}
