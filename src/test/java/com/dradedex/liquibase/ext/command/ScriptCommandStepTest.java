/*
 * Runs the script command with a Python script executor on scripts under checks-run. Values go in
 * through bindings, and results come back through a ScriptReturnDTO that the script fills and
 * through the command's returnValue result. The last test checks that the executor factory gives
 * no Python executor in the default scope.
 */
package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.scripts.ScriptExecutorFactory;
import com.dradedex.liquibase.ext.scripts.ScriptReturnDTO;
import com.ralvizo.config.PythonScriptConfiguration;
import com.ralvizo.executor.PythonScriptExecutor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import javax.script.Bindings;
import javax.script.SimpleBindings;

import liquibase.Scope;
import liquibase.command.CommandScope;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptCommandStepTest {

    @Test
    void runsAPythonScriptFileWithTheExecutorACustomCheckHandsIt(@TempDir Path venv) throws Exception {
        // The executor runs GraalPy with a local interpreter path when this setting names a file.
        Path python = Files.createFile(venv.resolve("python"));
        // status_binding is the object the script writes into, and its fired flag and message are
        // read after the run. changes_binding hands the script two items, which is the 2 in the
        // expected message.
        ScriptReturnDTO status = new ScriptReturnDTO();
        Bindings bindings = new SimpleBindings();
        bindings.put("status_binding", status);
        bindings.put("changes_binding", Arrays.asList("a", "b"));

        // The executable-path setting exists only inside this child scope, so the second test runs
        // without it.
        Object returnValue = Scope.child(Collections.singletonMap(PythonScriptConfiguration.EXECUTABLE_PATH.getKey(), python.toString()), () -> {
            CommandScope commandScope = new CommandScope(ScriptCommandStep.COMMAND_NAME);
            commandScope.addArgumentValue(ScriptCommandStep.SCRIPT_PATH_ARG, "checks-run/fires.py");
            commandScope.addArgumentValue(ScriptCommandStep.BINDINGS_ARG.getName(), bindings);
            commandScope.addArgumentValue(ScriptCommandStep.SCRIPT_EXECUTOR_ARG, new PythonScriptExecutor());
            return commandScope.execute().getResult("returnValue");
        });

        assertEquals(Boolean.TRUE, returnValue);
        assertTrue(status.fired);
        assertEquals("2 changes in one changeset", status.message);
    }

    @Test
    void aScriptThatRaisesReportsItsErrorAndLine() throws Exception {
        // Without the executable path setting the executor takes the bundled context, whose Python path is the
        // virtual file system's proj folder, where the helper module that reads the traceback is shipped.
        CommandScope commandScope = new CommandScope(ScriptCommandStep.COMMAND_NAME);
        commandScope.addArgumentValue(ScriptCommandStep.SCRIPT_PATH_ARG, "checks-run/raises.py");
        commandScope.addArgumentValue(ScriptCommandStep.SCRIPT_EXECUTOR_ARG, new PythonScriptExecutor());

        Exception e = assertThrows(Exception.class, commandScope::execute);
        // The message ends with the Python exception type and text, followed by the line number
        // where it was raised.
        assertTrue(e.getMessage().endsWith("ValueError: no changes line: 2"), e.getMessage());
    }

    @Test
    void theFactoryHandsOutNoPythonExecutorWithoutALicence() {
        // In the default scope, asking the factory for the python type returns null.
        assertNull(Scope.getCurrentScope().getSingleton(ScriptExecutorFactory.class).getScriptExecutor("python", new SimpleBindings()));
    }
}
