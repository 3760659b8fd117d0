/*
 * Defines a Liquibase helper command step, "checks customScriptArguments", that collects the
 * settings for custom script checks and passes them on to other command steps. The static block
 * builds two arguments: a path string limiting where scripts may be found, and an enable flag.
 * During run, both values are read from the command scope and wrapped in one CustomScriptArguments
 * object. That object is registered as a provided dependency, so steps that require it can use it.
 */
package com.dradedex.liquibase.ext.command.helpers;

import com.dradedex.liquibase.ext.command.checks.CustomScriptArguments;

import java.util.Collections;
import java.util.List;

import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.AbstractArgumentCommandStep;
import liquibase.util.StringUtil;

public class CustomScriptCommandArguments extends AbstractArgumentCommandStep {

    protected static final String[] COMMAND_NAME = {"checks", "customScriptArguments"};

    public static final CommandArgumentDefinition<String> CUSTOM_SCRIPT_PATH;
    public static final CommandArgumentDefinition<Boolean> CUSTOM_SCRIPT_ENABLED;

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);

        // Defaults to null. The aliases let singular and plural spellings of "check", "script" and
        // "path" set this same argument.
        CUSTOM_SCRIPT_PATH = builder.argument("checksScriptsPath", String.class)
                .description("Only allow custom scripts found in the specified directories to execute. If not set custom scripts from any location will be allowed to execute.").defaultValue(null)
                .addAlias("checksScriptPath")
                .addAlias("checkScriptsPath")
                .addAlias("checkScriptPath")
                .addAlias("checksScriptPaths")
                .addAlias("checkScriptsPaths")
                .addAlias("checkScriptPaths")
                .build();

        // Defaults to false, so custom script checks stay off unless this is set.
        CUSTOM_SCRIPT_ENABLED = builder.argument("checksScriptsEnabled", Boolean.class)
                .description("Allow execution of custom script checks.").defaultValue(false)
                .addAlias("checksScriptEnabled")
                .addAlias("checkScriptsEnabled")
                .addAlias("checkScriptEnabled")
                .build();
    }

    @Override
    public int getOrder(CommandDefinition commandDefinition) {
        String name = StringUtil.join(commandDefinition.getName(), " ");
        // The name parts are joined with spaces and compared ignoring case, so the definition is
        // flagged internal as a helper rather than a user-facing command.
        if (name.equalsIgnoreCase("checks customscriptarguments")) {
            commandDefinition.setInternal(true);
        }
        return super.getOrder(commandDefinition);
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public List<Class<?>> providedDependencies() {
        return Collections.singletonList(CustomScriptArguments.class);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        String pathList = commandScope.getArgumentValue(CUSTOM_SCRIPT_PATH);
        Boolean enabled = commandScope.getArgumentValue(CUSTOM_SCRIPT_ENABLED);
        // pathList may be null when no path was given.
        CustomScriptArguments customScriptPath = new CustomScriptArguments(pathList, enabled);
        // This fills the slot declared by providedDependencies for later steps.
        commandScope.provideDependency(CustomScriptArguments.class, customScriptPath);
    }
}
