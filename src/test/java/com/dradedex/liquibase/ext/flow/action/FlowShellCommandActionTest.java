/*
 * Runs flow shell actions and reads back what they report. A command runs under the interpreter
 * named by a scope value, and its exit code and captured output are read afterwards. A script
 * action given only an interpreter and no script fails as soon as it runs.
 */
package com.dradedex.liquibase.ext.flow.action;

import java.util.Collections;

import liquibase.Scope;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FlowShellCommandActionTest {

    @Test
    void theFlowShellInterpreterRunsTheCommand() throws Exception {
        // The [[ ]] test is bash syntax, so "bash" is echoed only when bash actually runs the
        // command.
        FlowShellCommandAction action = FlowShellCommandAction.create("[[ a == a ]] && echo bash");

        // The interpreter is only a scope value, so run must happen inside Scope.child for the
        // setting to be seen.
        Scope.child(Collections.singletonMap("flowShellInterpreter", "bash"), () -> action.run(false));

        assertEquals(0, action.getExitCode());
        assertEquals("bash", action.getCommandOutput().trim());
    }

    @Test
    void aScriptActionWithoutAScriptNameFailsTheFlowAction() {
        Exception failed = assertThrows(Exception.class, () -> new ScriptFlowShellCommandAction("python").run(false));
        assertTrue(failed.getMessage().contains("No script name specified in shell exec command 'python'"), failed.getMessage());
    }
}
