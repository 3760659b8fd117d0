/*
 * Runs a flow file's shell step. fromAction expands the command and builds the action through the
 * highest-priority service, and validate rejects an empty command. execute calls run, which writes
 * the command to a temporary script, runs it with stderr merged into stdout, and stores the output
 * and exit code in fields. execute then shows the output and fails when the exit code is nonzero.
 */
package com.dradedex.liquibase.ext.flow.action;

import com.dradedex.liquibase.ext.command.FlowCommandStep;
import com.dradedex.liquibase.ext.config.LiquibaseFlowConfiguration;
import com.dradedex.liquibase.ext.flow.file.FlowVariableExpander;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandResultsBuilder;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.CommandValidationException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.util.StreamUtil;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * The "shell" action: its command is written to a temporary file that the shell interpreter runs.
 * The interpreter is the flowShellInterpreter scope value, else cmd on Windows and sh elsewhere.
 */
public class FlowShellCommandAction extends Action {

    private String command;

    private String commandOutput;

    /**
     * Stays zero until run finishes, so an action that never ran looks successful.
     */
    private int exitCode;

    public FlowShellCommandAction() {
    }

    public FlowShellCommandAction(String cmd) {
        this.command = cmd;
    }

    /**
     * Creates the action through the FlowShellCommandActionService with the highest priority.
     */
    public static FlowShellCommandAction create(String cmd) {
        List<FlowShellCommandActionService> services = new ArrayList<>(Scope.getCurrentScope().getServiceLocator().findInstances(FlowShellCommandActionService.class));
        if (services.isEmpty()) {
            return new FlowShellCommandAction(cmd);
        }
        // Sorting in descending priority puts the highest first. List.sort is stable, so services
        // with equal priority keep the service locator's order.
        services.sort(Comparator.comparingInt(FlowShellCommandActionService::getPriority).reversed());
        return services.get(0).createFlowShellCommandAction(cmd);
    }

    @Override
    public String getType() {
        return "shell";
    }

    @Override
    public String getCommand() {
        return command;
    }

    public String getCommandOutput() {
        return commandOutput;
    }

    public int getExitCode() {
        return exitCode;
    }

    @Override
    public Action fromAction(Map<String, Object> actionMap, Map<String, Object> variables) {
        // Only the command entry is expanded, wrapped in a one-entry map because the expander
        // works on maps.
        Map<String, Object> expanded = FlowVariableExpander.expandVariables(Collections.singletonMap("command", actionMap.get("command")), variables);
        Object cmd = expanded.get("command");
        // A missing command becomes null, which validate later rejects as empty.
        FlowShellCommandAction action = create(cmd == null ? null : cmd.toString());
        addUserMetadata(FlowVariableExpander.expandVariables((Map<String, Object>) actionMap.get("userMetadata"), variables), action);
        return action;
    }

    @Override
    public void validate(String flowFileArg) throws CommandExecutionException {
        if (StringUtil.isEmpty(getCommand())) {
            throw new CommandValidationException("Command cannot be empty.");
        }
    }

    @Override
    public void execute(CommandResultsBuilder resultsBuilder) throws CommandExecutionException {
        Scope.getCurrentScope().getLog(FlowShellCommandAction.class).info("Executing shell command '" + getCommand() + "'");
        // Only an explicit true keeps the script file. A null or false value lets run delete it.
        boolean keepTempFiles = Boolean.TRUE.equals(resultsBuilder.getCommandScope().getArgumentValue(FlowCommandStep.FLOW_SHELL_KEEP_TEMP_FILES));
        try {
            run(keepTempFiles);
        } catch (UnexpectedLiquibaseException e) {
            // run wraps IO and interrupt failures as unchecked exceptions, and they are rethrown
            // here as the checked type that execute declares.
            throw new CommandExecutionException(e);
        }
        String output = getCommandOutput();
        if (StringUtil.isNotEmpty(output)) {
            // Trailing whitespace, such as the final newline, is trimmed before the output is
            // shown.
            Scope.getCurrentScope().getUI().sendMessage(StringUtil.trimRight(output));
        }
        // A failing command ends the flow with the command's own exit code.
        if (getExitCode() != 0) {
            throw new CommandExecutionException(resultsBuilder.commandFailed(String.format("Shell command '%s' failed with exit code %d", getCommand(), getExitCode()), getExitCode()));
        }
    }

    /**
     * Runs the command and keeps its output (stdout and stderr) and exit code.
     */
    public void run(boolean keepTempFiles) {
        File scriptFile = null;
        try {
            scriptFile = File.createTempFile("liquibase-flow-", SystemUtils.IS_OS_WINDOWS ? ".bat" : ".sh");
            // The command goes into the file as is, in the platform default charset, so a
            // multi-line command becomes a multi-line script.
            Files.write(scriptFile.toPath(), getCommand().getBytes(Charset.defaultCharset()));
            List<String> processCommand = new ArrayList<>();
            // The interpreter is read by the argument's name from the current scope.
            // LiquibaseCommandAction.getArgValue puts that name into a child scope when it runs
            // backtick values.
            String interpreter = Scope.getCurrentScope().get(FlowCommandStep.FLOW_SHELL_INTERPRETER.getName(), String.class);
            if (StringUtil.isEmpty(interpreter)) {
                interpreter = SystemUtils.IS_OS_WINDOWS ? "cmd" : "sh";
            }
            processCommand.add(interpreter);
            // cmd needs /c to run the script and then exit. Any other interpreter gets the script
            // path as its only argument.
            if (interpreter.equalsIgnoreCase("cmd")) {
                processCommand.add("/c");
            }
            processCommand.add(scriptFile.getAbsolutePath());

            // Merging stderr into stdout lets a single stream read capture everything, and no
            // separate error pipe is left undrained.
            Process process = new ProcessBuilder(processCommand).redirectErrorStream(true).start();
            try (InputStream inputStream = process.getInputStream()) {
                // The output is read to the end before waitFor is called, so the process cannot
                // stall on a full pipe.
                commandOutput = StreamUtil.readStreamAsString(inputStream);
            }
            exitCode = process.waitFor();
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException("Unable to execute shell command '" + getCommand() + "': " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UnexpectedLiquibaseException("Shell command '" + getCommand() + "' was interrupted", e);
        } finally {
            if (scriptFile != null) {
                if (keepTempFiles) {
                    Scope.getCurrentScope().getUI().sendMessage("Shell command file kept at " + scriptFile.getAbsolutePath());
                } else if (!scriptFile.delete()) {
                    scriptFile.deleteOnExit();
                }
            }
        }
    }

    @Override
    public String toString() {
        // Comparing against Boolean.TRUE keeps a null setting from failing on unboxing.
        if (Boolean.TRUE.equals(LiquibaseFlowConfiguration.FLOW_VERBOSE_TO_STRING.getCurrentValue())) {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
        } else {
            return String.format("'%s' %s", getType(), getCommand());
        }
    }
}
