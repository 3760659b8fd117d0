/*
 * Evaluates one script file. run resolves the path, arguments and type, and puts the path and
 * arguments into the bindings. It uses the given resource or locates one, and uses the given
 * executor or asks ScriptExecutorFactory for one by type. It then sets the bindings on the
 * executor and evaluates the file, read as UTF-8. The executor is closed afterwards unless
 * runningInChecksCommand is set. determineScriptType is public and static so that callers can
 * derive the same type from a path or a command line.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.checks.CustomScriptArguments;
import com.dradedex.liquibase.ext.scripts.ScriptExecutor;
import com.dradedex.liquibase.ext.scripts.ScriptExecutorFactory;
import com.dradedex.liquibase.ext.util.CustomScriptUtil;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.script.Bindings;
import javax.script.SimpleBindings;

import liquibase.Scope;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.exception.CommandExecutionException;
import liquibase.resource.Resource;
import liquibase.util.StringUtil;

/**
 * Runs one script through the script executor for its type and returns what the script evaluated
 * to as the result "returnValue". Used by the custom checks and by flow shell commands.
 */
public class ScriptCommandStep extends AbstractCommandStep {

    public static final String[] COMMAND_NAME = {"script"};

    /**
     * Binding names under which run hands the path and the arguments to the script; they overwrite
     * same-named entries in bindings the caller passed in.
     */
    public static final String SCRIPT_PATH_BINDING = "script_path_binding";
    public static final String SCRIPT_ARGS_BINDING = "script_args_binding";

    public static final CommandArgumentDefinition<String> SCRIPT_PATH_ARG;
    public static final CommandArgumentDefinition<String> SCRIPT_ARGS;
    public static final CommandArgumentDefinition<String> SCRIPT_TYPE_ARG;
    public static final CommandArgumentDefinition<Resource> RESOURCE_ARG;
    public static final CommandArgumentDefinition<Bindings> BINDINGS_ARG;
    public static final CommandArgumentDefinition<ScriptExecutor> SCRIPT_EXECUTOR_ARG;
    public static final CommandArgumentDefinition<Boolean> RUNNING_IN_CHECKS_COMMAND;

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);

        SCRIPT_PATH_ARG = builder.argument("scriptPath", String.class).required()
                .description("Path to the script to execute")
                .build();
        SCRIPT_ARGS = builder.argument("scriptArgs", String.class)
                .description("Comma separated arguments handed to the script")
                .build();
        SCRIPT_TYPE_ARG = builder.argument("scriptType", String.class)
                .description("The script language, e.g. python; taken from the script path extension when not set")
                .build();
        // These hidden arguments let a caller pass a resource, bindings or an executor it already
        // holds, so that run skips looking them up.
        RESOURCE_ARG = builder.argument("resource", Resource.class).hidden()
                .description("The already located script resource")
                .build();
        BINDINGS_ARG = builder.argument("bindings", Bindings.class).hidden()
                .description("Values handed to the script")
                .build();
        SCRIPT_EXECUTOR_ARG = builder.argument("scriptExecutor", ScriptExecutor.class).hidden()
                .description("The script executor to use")
                .build();
        // Defaults to false, so a plain call closes its executor after evaluation.
        RUNNING_IN_CHECKS_COMMAND = builder.argument("runningInChecksCommand", Boolean.class).hidden()
                .defaultValue(false)
                .description("The caller keeps the executor open between scripts")
                .build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        return Collections.singletonList(CustomScriptArguments.class);
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        commandDefinition.setShortDescription("Execute a script");
    }

    /**
     * Run by the custom checks and flow shell commands through a CommandScope; not listed in the help.
     */
    @Override
    public boolean isInternal() {
        return true;
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        String scriptPath = commandScope.getArgumentValue(SCRIPT_PATH_ARG);
        String scriptArgs = commandScope.getArgumentValue(SCRIPT_ARGS);
        // A type given explicitly wins over the extension of the path.
        String scriptType = determineScriptType(commandScope.getArgumentValue(SCRIPT_TYPE_ARG), scriptPath);

        // Caller bindings are used as the same object, so after run they also contain the two
        // entries put below.
        Bindings bindings = commandScope.getArgumentValue(BINDINGS_ARG);
        if (bindings == null) {
            bindings = new SimpleBindings();
        }
        bindings.put(SCRIPT_PATH_BINDING, scriptPath);
        bindings.put(SCRIPT_ARGS_BINDING, scriptArgs);

        Resource resource = commandScope.getArgumentValue(RESOURCE_ARG);
        if (resource == null) {
            // The script is looked up from its path only when no resource was passed in.
            resource = CustomScriptUtil.getScriptResource(scriptPath, commandScope);
        }
        // A missing script fails before any executor is fetched, so there is nothing to close yet.
        if (!resource.exists()) {
            throw new CommandExecutionException("Unable to locate script '" + scriptPath + "'");
        }

        ScriptExecutor scriptExecutor = commandScope.getArgumentValue(SCRIPT_EXECUTOR_ARG);
        if (scriptExecutor == null) {
            // The factory also receives the bindings. A null result is turned into an error naming
            // the type by the next check; for example, a path with no dot and no type given yields
            // the type 'null' in the message.
            scriptExecutor = Scope.getCurrentScope().getSingleton(ScriptExecutorFactory.class).getScriptExecutor(scriptType, bindings);
        }
        if (scriptExecutor == null) {
            throw new CommandExecutionException("No script executor found for script type '" + scriptType + "'");
        }
        // The bindings are set even on an executor that was passed in, so a reused executor sees
        // this call's path and arguments.
        scriptExecutor.setBindings(bindings);

        boolean runningInChecksCommand = Boolean.TRUE.equals(commandScope.getArgumentValue(RUNNING_IN_CHECKS_COMMAND));
        // try-with-resources closes the reader before the finally block closes the executor.
        try (Reader reader = new InputStreamReader(resource.openInputStream(), StandardCharsets.UTF_8)) {
            resultsBuilder.addResult("returnValue", scriptExecutor.eval(reader));
        } finally {
            // A checks run keeps its executor for the next changeset and closes it itself.
            if (!runningInChecksCommand) {
                // The executor is closed even when eval throws, unless the caller marked the run
                // as a checks run.
                scriptExecutor.close();
            }
        }
    }

    /**
     * The script type: the first word of the given type (a flow shell command such as
     * "python check.py a b" names the interpreter first), else the extension of the script path,
     * with "py" read as "python". Lower case.
     */
    public static String determineScriptType(String scriptType, String scriptPath) {
        if (StringUtil.isNotEmpty(scriptType)) {
            // Only the first whitespace-separated word is kept, so "  Python check.py a" gives
            // "python". The py-to-python mapping applies only to extensions, so a given type of
            // "py" stays "py".
            return scriptType.trim().split("\\s+")[0].toLowerCase();
        }
        // Returns null when there is no path or the path has no dot.
        if (scriptPath == null || !scriptPath.contains(".")) {
            return null;
        }
        // The extension is the text after the last dot, lower-cased. For example, check.PY gives
        // "python" and a.b.js gives "js".
        String extension = scriptPath.substring(scriptPath.lastIndexOf('.') + 1).toLowerCase();
        return extension.equals("py") ? "python" : extension;
    }
}
