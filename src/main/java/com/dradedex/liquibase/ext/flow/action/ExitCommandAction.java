/*
 * Defines a flow "control" action that ends the flow and reports an exit code, and optionally a
 * message, through the command results. fromAction builds a new instance whose cmdArgs come from
 * the action map's "cmdArgs" entry after variable expansion. When arguments are present, validate
 * rejects continueOnError and a non-integer exitCode. execute looks up the exitCode and
 * exitMessage keys ignoring case and adds them as results.
 */
package com.dradedex.liquibase.ext.flow.action;

import com.dradedex.liquibase.ext.config.LiquibaseFlowConfiguration;
import com.dradedex.liquibase.ext.flow.file.FlowVariableExpander;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import liquibase.Scope;
import liquibase.command.CommandResultsBuilder;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.CommandValidationException;
import liquibase.util.CollectionUtil;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Represents an action to exit. Allows for an optional exit code to be returned.
 */
public class ExitCommandAction extends Action {

    /**
     * A map of arguments to pass to Exit.
     */
    private Map<String, Object> cmdArgs = new HashMap<>();

    /**
     * Key under which fromAction reads the argument map from the parsed action map.
     */
    private static final String CMD_ARGS = "cmdArgs";

    public Map<String, Object> getCmdArgs() {
        return cmdArgs;
    }

    @Override
    public String toString() {
        // The verbose setting chooses between a multi-line dump of every field and a short form
        // such as 'control' exit.
        if (Boolean.TRUE.equals(LiquibaseFlowConfiguration.FLOW_VERBOSE_TO_STRING.getCurrentValue())) {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
        } else {
            return String.format("'%s' %s", getType(), getCommand());
        }
    }

    /**
     * A null map is allowed; validate and execute both treat null like an empty map.
     */
    public void setCmdArgs(final Map<String, Object> cmdArgs) {
        this.cmdArgs = cmdArgs;
    }

    @Override
    public String getCommand() {
        return "exit";
    }

    @Override
    public String getType() {
        return "control";
    }

    @Override
    public Action fromAction(Map<String, Object> actionMap, Map<String, Object> variables) {
        ExitCommandAction exitCommandAction = new ExitCommandAction();
        // The cast is unchecked, so the "cmdArgs" entry is expected to be a map; a missing entry
        // hands null to the expander.
        exitCommandAction.setCmdArgs(
                FlowVariableExpander.expandVariables((Map<String, Object>) actionMap.get(CMD_ARGS),
                        variables));
        return exitCommandAction;
    }

    @Override
    public void validate(final String flowFileArg) throws CommandExecutionException {
        // With no arguments, neither continueOnError nor exitCode is checked.
        if (cmdArgs == null || cmdArgs.isEmpty()) {
            return;
        }

        String exitStatusKey = CollectionUtil.findKeyInMapIgnoreCase("exitCode", cmdArgs);
        Boolean continueOnError = getContinueOnError();
        // continueOnError cannot be true for an exit command with arguments
        if (Boolean.TRUE.equals(continueOnError)) {
            throw new CommandValidationException(
                    "Cannot set 'continueOnError' to true when using the exit command.");
        }

        // The returned value is discarded; the call is made only so that a bad exitCode throws.
        validateExitStatus(exitStatusKey);
    }

    /**
     * Returns 0 when no exitCode key exists. The value, text or a YAML number, is parsed with an
     * optional sign, so "-1" gives -1, while empty or non-numeric text such as "1.5" becomes a
     * CommandExecutionException.
     */
    private int validateExitStatus(String exitStatusKey) throws CommandExecutionException {
        int exitStatusValue = 0;
        String actualValue = null;
        try {
            if (exitStatusKey != null) {
                // Objects.toString turns a YAML number such as 3 into "3". A null value stays
                // null, and parseInt(null) throws NumberFormatException, so it is also reported as
                // invalid.
                actualValue = Objects.toString(cmdArgs.get(exitStatusKey), null);
                exitStatusValue = Integer.parseInt(actualValue);
            }
        } catch (NumberFormatException nfe) {
            throw new CommandExecutionException(
                    "Invalid integer for 'exitCode': " + actualValue, nfe);
        }
        return exitStatusValue;
    }

    @Override
    public void execute(CommandResultsBuilder resultsBuilder) throws CommandExecutionException {
        Scope.getCurrentScope().getLog(ExitCommandAction.class).info("Executing exit command");
        // Null or empty arguments still produce an exitCode result of 0.
        if (cmdArgs == null || cmdArgs.isEmpty()) {
            resultsBuilder.addResult("exitCode", 0);
            return;
        }
        String exitStatusKey = CollectionUtil.findKeyInMapIgnoreCase("exitCode", cmdArgs);
        // The lookups ignore case, so "EXITCODE" matches, but results are always added under the
        // exact spellings "exitCode" and "exitMessage".
        String messageKey = CollectionUtil.findKeyInMapIgnoreCase("exitMessage", cmdArgs);

        if (exitStatusKey != null) {

            // The value is parsed again here, so execute rejects a bad exitCode even if validate
            // was never called.
            int exitStatusValue = validateExitStatus(exitStatusKey);
            resultsBuilder.addResult("exitCode", exitStatusValue);
        } else {
            resultsBuilder.addResult("exitCode", 0);
        }
        if (messageKey != null) {
            // A null message value is added as a null result.
            String message = Objects.toString(cmdArgs.get(messageKey), null);
            resultsBuilder.addResult("exitMessage", message);
        }
    }
}
