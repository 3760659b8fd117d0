/*
 * Runs the "flow" command. validate first runs the flow-validate command and stores, in instance
 * fields, whether the flow file passed and what was loaded; run reads those fields, so validate
 * must come before run. run executes each stage in file order and then always runs endStage. Each
 * stage and action runs in its own child Scope, with the stage's global args registered as a
 * configuration provider. On failure, the cause chain is searched for a CommandFailedException to
 * pick the exit code and the exception to rethrow, flow details are logged through the MDC, and
 * output streams opened during this run are closed.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.flow.action.Action;
import com.dradedex.liquibase.ext.flow.action.ExitCommandAction;
import com.dradedex.liquibase.ext.flow.action.LiquibaseCommandAction;
import com.dradedex.liquibase.ext.flow.condition.Condition;
import com.dradedex.liquibase.ext.flow.condition.FlowStringUtil;
import com.dradedex.liquibase.ext.flow.file.FlowFile;
import com.dradedex.liquibase.ext.flow.file.FlowFileLoad;
import com.dradedex.liquibase.ext.flow.file.Stage;
import com.dradedex.liquibase.ext.flow.provider.StageGlobalArgsValueProvider;
import com.dradedex.liquibase.ext.logging.structured.mdc.customobjects.FlowFileRoot;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.io.OutputStream;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandFailedException;
import liquibase.command.CommandResults;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.configuration.ConfiguredValue;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.CommandValidationException;
import liquibase.logging.mdc.MdcObject;
import liquibase.util.CollectionUtil;
import liquibase.util.StringUtil;

import org.apache.commons.text.WordUtils;

public class FlowCommandStep extends AbstractFlowCommand {
    /**
     * Used both to build this command's arguments and as its only name in defineCommandNames.
     */
    public static final String[] COMMAND_NAME = {"flow"};
    public static final CommandArgumentDefinition<String> FLOW_FILE;
    public static final CommandArgumentDefinition<String> FLOW_INTEGRATION;
    public static final CommandArgumentDefinition<Boolean> FLOW_FILE_STRICT_PARSING;
    public static final CommandArgumentDefinition<String> FLOW_SHELL_INTERPRETER;
    public static final CommandArgumentDefinition<Boolean> FLOW_SHELL_KEEP_TEMP_FILES;
    /**
     * Hidden, so it is not listed in help; it is typed to carry an already loaded FlowFile instead
     * of a path.
     */
    public static final CommandArgumentDefinition<FlowFile> FLOW_FILE_DTO;
    public static final String DEFAULT_FLOW_FILE_NAME = "liquibase.flowfile.yaml";
    /**
     * Its length minus two sets the wrap width used by createBanner.
     */
    public static final String BANNER = "******************************************************************************";
    /**
     * A normal return always reports 0 here; failures reach the caller as thrown exceptions
     * instead.
     */
    public static final String STATUS_CODE = "statusCode";
    public static final String FAIL = "Fail";
    public static final String SUCCESS = "Success";

    /**
     * A Boolean rather than a boolean, so it stays null when validate returned no result; run
     * treats null the same as false.
     */
    private Boolean validated;
    /**
     * Set by validate from the flow-validate result; read by run and passed into FlowFileRoot when
     * the MDC is filled.
     */
    private FlowFileLoad flowFileLoad;

    static {
        CommandBuilder commandBuilder = new CommandBuilder(COMMAND_NAME);

        FLOW_FILE = commandBuilder.argument("flowFile", String.class)
                .defaultValue(DEFAULT_FLOW_FILE_NAME)
                .description("The path to the configuration yaml file which contains " +
                        "one or more 'stages' of commands to be executed in a liquibase flow operation. " +
                        "Defaults to yaml file named \"" + DEFAULT_FLOW_FILE_NAME + "\" in the current working directory.")
                .build();

        FLOW_INTEGRATION = commandBuilder.argument("flowIntegration", String.class)
                .hidden()
                .defaultValue("cli")
                .description("Name of the integration that is executing flow")
                .build();

        FLOW_FILE_STRICT_PARSING = commandBuilder.argument("flowFileStrictParsing", Boolean.class)
                .defaultValue(true)
                .description("Parse flow-file YAML to allow only Liquibase flow-file specific properties, indentations, and structure.")
                .build();

        // Has no default; runAction copies its value into each action's child scope under the
        // argument name.
        FLOW_SHELL_INTERPRETER = commandBuilder.argument("flowShellInterpreter", String.class)
                .description("The default interpreter used to execute shell commands. EXAMPLES: bash, sh, cmd.")
                .build();

        FLOW_SHELL_KEEP_TEMP_FILES = commandBuilder.argument("flowShellKeepTempFiles", Boolean.class)
                .defaultValue(false)
                .description("Do not delete temporary files created by the shell command execution")
                .build();

        FLOW_FILE_DTO = commandBuilder.argument("flowFileDTO", FlowFile.class)
                .description("An already loaded FlowFile object")
                .hidden()
                .build();
    }

    @Override
    public void validate(CommandScope commandScope) throws CommandValidationException {
      super.validate(commandScope);
        try {
            CommandScope validationScope = new CommandScope(FlowValidateCommandStep.COMMAND_NAME);

            //Iterate on the arguments for flowValidate and populate them using the values passed in to this command.
            //NOTE: Do NOT pass args that use default values.
            for (Map.Entry<String, CommandArgumentDefinition<?>> validateArgument : validationScope.getCommand().getArguments().entrySet()) {
                ConfiguredValue<?> configuredValue = commandScope.getConfiguredValue(validateArgument.getValue());
                if (!configuredValue.wasDefaultValueUsed()) {
                    validationScope.addArgumentValue(validateArgument.getKey(), configuredValue.getValue());
                }
            }

            CommandResults results = validationScope.execute();

            // Both results are cast by key; if either is absent, the field becomes null, and run
            // then stops early.
            this.validated = (Boolean) results.getResult("validated");
            this.flowFileLoad = (FlowFileLoad) results.getResult("flowFilePath");
        }
        catch (CommandExecutionException e) {
            // The original exception is logged with its stack trace, and only its message is
            // carried into the validation exception.
            Scope.getCurrentScope().getLog(getClass()).severe("Error during validation", e);
            throw new CommandValidationException("Error during validation: " + e.getMessage());
        }
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][] { COMMAND_NAME };
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        // If validation did not succeed, no stage and no endStage runs, and the status is still 0.
        if (validated == null || Boolean.FALSE.equals(validated)) {
            resultsBuilder.addResult(STATUS_CODE, 0);
            return;
        }

        FlowFile flowFile = flowFileLoad != null ? flowFileLoad.flowFile : null;
        if (flowFile == null) {
            resultsBuilder.addResult(STATUS_CODE, 0);
            return;
        }
        CommandScope commandScope = resultsBuilder.getCommandScope();
        LinkedHashMap<String, Stage> stages = flowFile.getStages();

        // ISO-8601 instant in UTC, reused as the flow start time in every MDC report of this run.
        String startTimeString = Instant.ofEpochMilli(new Date().getTime()).toString();
        // Still null if the loop never starts. Once a stage is entered it names that stage, so a
        // failure is reported with outcome Fail and that stage name.
        String currentStageName = null;
        CommandExecutionException commandExecutionException = null;
        // Keeps the exit code of a stage failure so that an endStage failure can be compared
        // against it.
        int maxExitCode = 0;
        // Streams already open belong to a flow that runs this one; only that flow closes them.
        Set<String> parentOutputStreams = new HashSet<>(LiquibaseCommandAction.OPENED_OUTPUT_STREAMS.keySet());
        Map<String, Object> userMetadata = flowFile.getUserMetadata();
        // Flow-level metadata is set for the whole run; stages and actions add their merged
        // metadata only inside their own child scopes.
        if (!CollectionUtil.createIfNull(userMetadata).isEmpty()) {
            Scope.getCurrentScope().addMdcValue("userMetadata", userMetadata);
        }
        try {
            if (stages == null || stages.isEmpty()) {
                Scope.getCurrentScope().getUI().sendMessage("No stages found.");
            } else {
                FlowFileLoad parentFlowFileLoad = flowFileLoad; // set the parent to return to later

                // stages is a LinkedHashMap, so stages run in file order. The first stage that
                // throws ends the loop, and later stages are skipped.
                for (Map.Entry<String, Stage> stageEntry : stages.entrySet()) {
                    currentStageName = stageEntry.getKey();
                    executeStage(stageEntry.getValue(), currentStageName, resultsBuilder, flowFile);
                }

                // Puts the field back to this flow's load so that the FlowFileRoot built for the
                // MDC refers to it; this happens only when every stage completes.
                this.flowFileLoad = parentFlowFileLoad; // reset the parent after executing stages
            }

        } catch (CommandExecutionException cee) {
          // handleCommandExecutionException below always throws, so this exception carries on
          // through the finally block, where endStage still runs.
          int newExitCode = findExitCode(cee);
          maxExitCode = newExitCode;
          commandExecutionException = cee;
          showExceptionMessageOnConsole(commandExecutionException);
          handleCommandExecutionException(flowFile, commandScope, stages, startTimeString, currentStageName, false, cee);
        } finally {
            try {
                // Runs whether the stages succeeded or failed; a null endStage only prints an
                // "Empty stage" banner.
                executeStage(flowFile.getEndStage(), "endStage", resultsBuilder, flowFile);
            } catch(CommandExecutionException cee) {
              int newExitCode = findExitCode(cee);
              // The endStage failure replaces the earlier one if its exit code is higher or there
              // was no earlier one. Example: a stage fails with 1 and endStage with 2, so
              // endStage's exception is thrown. With 1 and 1, the stage failure is kept and
              // endStage's message is only printed.
              if (newExitCode > maxExitCode || commandExecutionException == null) {
                commandExecutionException = cee;
              } else {
                showExceptionMessageOnConsole(cee);
              }
              // Throwing from this finally-path discards any stage exception still propagating;
              // the chosen exception is rethrown with its message rewritten to "Flow command".
              handleCommandExecutionException(flowFile, commandScope, stages, startTimeString,currentStageName, true, commandExecutionException);
            } finally {
                // Closes only streams opened during this run; a failed close is logged and the
                // loop carries on with the remaining streams.
                for (Map.Entry<String, OutputStream> outputStreamEntry : LiquibaseCommandAction.OPENED_OUTPUT_STREAMS.entrySet()) {
                    OutputStream outputStream = outputStreamEntry.getValue();
                    String filename = outputStreamEntry.getKey();
                    if (parentOutputStreams.contains(filename)) {
                        continue;
                    }
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        Scope.getCurrentScope().getLog(getClass()).warning("Failed to close output stream for file " + filename, e);
                    }
                }
                // Drops the entries just closed from the shared map, so later flows do not try to
                // close them again.
                LiquibaseCommandAction.OPENED_OUTPUT_STREAMS.keySet().retainAll(parentOutputStreams);
            }
        }
        // Reached only when nothing was thrown; the null stage name marks the outcome as Success.
        addFlowInfoToMdc(flowFile, commandScope, stages, startTimeString, null, null);

        resultsBuilder.addResult(STATUS_CODE, 0);
    }

    private void showExceptionMessageOnConsole(CommandExecutionException cee) {
      // A null or empty message prints nothing. Example:
      // "liquibase.exception.CommandExecutionException: boom" is shown as "ERROR: boom".
      String message = cee.getMessage();
      if (StringUtil.isNotEmpty(message)) {
         // remove the liquibase.exception.* prefix and prepend ERROR: to message
        message = message.replaceAll("liquibase\\.exception\\.[\\w.$]*: ", "");
        message = "ERROR: " + message;
        Scope.getCurrentScope().getUI().sendErrorMessage(message);
      }
    }

    /**
     * Walks the cause chain starting with cee itself and returns the exit code of the first
     * CommandFailedException found, or 0 if none is found.
     */
    private int findExitCode(CommandExecutionException cee) {
      Exception fee = null;
      Exception e = cee;

      while (e != null && !(e instanceof CommandFailedException)) {
        Throwable t = e.getCause();
        e = (Exception)t;
      }
      if (e != null) {
        fee = e;
        return ((CommandFailedException)fee).getExitCode();
      }
      return 0; // default exit code
    }

    /**
     * Never returns normally: it throws the nested CommandFailedException (rewritten or as is), or
     * cee itself when the chain holds none.
     */
    private void handleCommandExecutionException(FlowFile flowFile, CommandScope commandScope, LinkedHashMap<String, Stage> stages, String startTimeString, String currentStageName, boolean replaceMessage, CommandExecutionException cee) throws CommandExecutionException, CommandFailedException {
        addFlowInfoToMdc(flowFile, commandScope, stages, startTimeString, currentStageName, cee.getMessage());
        Scope.getCurrentScope().getLog(FlowCommandStep.class).warning("Exception occurred", cee);

        // Only the causes of cee are searched, not cee itself, unlike findExitCode.
        CommandFailedException returnException = findCommandFailedException(cee);
        if (returnException != null) {
            String message = returnException.getMessage();
            if (replaceMessage) {
                // The lazy pattern replaces text up to each " command". Example: "Update command
                // failed" becomes "Flow command failed". The results and exit code are kept in the
                // new exception.
                message = message.replaceAll("(.*?) command", "Flow command");
                throw new CommandFailedException(returnException.getResults(), returnException.getExitCode(), message, true);
            } else {
                throw returnException;
            }
        } else {
            throw cee;
        }
    }

    private CommandFailedException findCommandFailedException(Exception e) {
        while (e != null && e.getCause() != null) {
            Throwable t = e.getCause();
            if (t instanceof CommandFailedException) {
                return ((CommandFailedException) t);
            }
            e = (Exception) t;
        }
        return null;
    }

    /**
     * Returns early when there are no stages, so no MDC values are set and no completion line is
     * logged.
     */
    private void addFlowInfoToMdc(FlowFile flowFile, CommandScope commandScope, LinkedHashMap<String, Stage> stages, String startTimeString, String currentStageName, String failureMessage) {
        if (stages == null || stages.isEmpty()) {
            return;
        }
        String stopTimeString = Instant.ofEpochMilli(new Date().getTime()).toString();
        // Clearing first removes earlier values, such as the flow userMetadata, so the completion
        // entry holds only the values added below.
        Scope.getCurrentScope().getMdcManager().clear();
        // Gives the configured path, or the default file name when none was set.
        String name = commandScope.getConfiguredValue(FLOW_FILE).getValue();
        Stage endStage = flowFile.getEndStage();
        final FlowFileRoot flowFileRoot = new FlowFileRoot(name, flowFileLoad, stages, endStage);
        // The MDC values exist only while the info line is logged; try-with-resources closes them
        // afterwards and skips a null resource, such as the one returned for a success.
        try (
            MdcObject flowFileStartTime = Scope.getCurrentScope().addMdcValue("flowStart", startTimeString);
            MdcObject flowFileRootMdc = Scope.getCurrentScope().addMdcValue("flowFileRoot", flowFileRoot);
            MdcObject flowFileStopTime = Scope.getCurrentScope().addMdcValue("flowStop", stopTimeString);
            MdcObject flowFileOutcome = Scope.getCurrentScope().addMdcValue("flowFileOutcome", (currentStageName != null) ? FAIL : SUCCESS);
            MdcObject flowFileError = handleFlowFileError(currentStageName, failureMessage)
        ) {
            String flowMessage = "Flow command complete";
            Scope.getCurrentScope().getLog(getClass()).info(flowMessage);
        }
    }

    private MdcObject handleFlowFileError(String currentStageName, String failureMessage) {
        // null means the flow succeeded; no failure keys are added.
        if (currentStageName == null) {
            return null;
        }
        Scope.getCurrentScope().addMdcValue("flowFileFailedStage", currentStageName);
        return Scope.getCurrentScope().addMdcValue("flowFileFailedMessage", failureMessage);
    }

    private void executeStage(Stage stage, String stageName, CommandResultsBuilder resultsBuilder, FlowFile flowFile) throws Exception {
        // The child scope keeps this stage's MDC metadata and settings from leaking into the next
        // stage.
        Scope.child(Collections.emptyMap(), () -> {
            if (stage == null) {
                Scope.getCurrentScope().getUI().sendMessage(createBanner("Empty stage '" + stageName + "' found"));
                return;
            }
            // Stage metadata is merged with the flow metadata before being put into the MDC.
            Map<String, Object> userMetadata = stage.getCombinedUserMetadata(flowFile.getUserMetadata());
            if (!CollectionUtil.createIfNull(userMetadata).isEmpty()) {
                Scope.getCurrentScope().addMdcValue("userMetadata", userMetadata);
            }
            // The checks run in order: missing stage, then no actions, then a false condition.
            // Each one only prints a banner and returns without throwing.
            if (stage.getActions() == null || stage.getActions().isEmpty()) {
                Scope.getCurrentScope().getUI().sendMessage(createBanner("No actions found for Stage: " + stageName));
                return;
            }
            if (stage.getCondition() != null && !stage.getCondition().evaluate()) {
                Scope.getCurrentScope().getUI().sendMessage(createBanner("Skipping stage: " + stageName + " because condition '" + stage.getCondition().getRawConditionText() + "' evaluated to false."));
                return;
            }
            final LiquibaseConfiguration liquibaseConfiguration = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);
            // While registered, the stage's global args are offered as configuration values to
            // each action in the stage.
            StageGlobalArgsValueProvider flowValueProvider = new StageGlobalArgsValueProvider(stage.getGlobalArgs());
            try {
                liquibaseConfiguration.registerProvider(flowValueProvider);
                Scope.getCurrentScope().getUI().sendMessage(createBanner("Executing Stage: " + stageName));
                // Any action that throws stops the remaining actions in this stage.
                for (Action action : stage.getActions()) {
                    runAction(resultsBuilder, action, stage, flowFile);
                }
            } finally {
                // Unregistered even when an action throws, so one stage's args never apply to
                // later stages.
                liquibaseConfiguration.unregisterProvider(flowValueProvider);
            }
        });
    }

    protected void runAction(CommandResultsBuilder resultsBuilder, Action action, Stage stage, FlowFile flowFile)
            throws CommandExecutionException {
        final Condition condition = action.getCondition();
        String originalConditionText = null;
        if (condition != null) {
            // Strips the "FlowStringUtil." qualifier so banners show the condition as written,
            // without the class prefix.
            originalConditionText = condition.getOriginalConditionText().replace(FlowStringUtil.class.getSimpleName() + ".", "");
            // A false condition skips only this action; the stage goes on to its next action.
            if (!condition.evaluate()) {
                String actionString = action.toString();
                Scope.getCurrentScope().getUI().sendMessage(createBanner("Skipping action: " + actionString + " because condition '" +
                        originalConditionText + "' evaluated to false."));
                return;
            }
        }
        try {
            Scope.getCurrentScope().addMdcValue("liquibaseCommandName", "flow");
            CommandScope commandScope = resultsBuilder.getCommandScope();
            Map<String, Object> scopedValues = new HashMap<>();
            // Actions read the shell interpreter from the scope under the argument's name; the
            // value is null when the argument was not set.
            scopedValues.put(FLOW_SHELL_INTERPRETER.getName(), commandScope.getArgumentValue(FLOW_SHELL_INTERPRETER));

            String finalOriginalConditionText = originalConditionText;
            Scope.child(scopedValues, () -> {
                // Merges action, stage and flow metadata for this action's child scope.
                Map<String, Object> userMetadata = action.getCombinedUserMetadata(flowFile.getUserMetadata(), stage.getUserMetadata());
                if (!CollectionUtil.createIfNull(userMetadata).isEmpty()) {
                    Scope.getCurrentScope().addMdcValue("userMetadata", userMetadata);
                }
                if (condition != null) {
                    Scope.getCurrentScope().getUI().sendMessage(createBanner(String.format("Executing %s because condition '%s' evaluated to true.", action, finalOriginalConditionText)));
                }
                else {
                    Scope.getCurrentScope().getUI().sendMessage(createBanner(String.format("Executing %s", action)));
                }
                action.execute(resultsBuilder);
                // The empty message puts a blank line after each action's output.
                Scope.getCurrentScope().getUI().sendMessage("");
                // A control exit action ends the flow with its exitCode; endStage still runs.
                if (action instanceof ExitCommandAction) {
                    Object exitMessage = resultsBuilder.getResult("exitMessage");
                    // Expects the exit action to have stored an Integer under "exitCode"; when no
                    // "exitMessage" result is present, a message naming that code is built.
                    int exitCode = (Integer) resultsBuilder.getResult("exitCode");
                    throw new CommandExecutionException(resultsBuilder.commandFailed(exitMessage != null ? exitMessage.toString() : "Flow ended by exit action with exit code " + exitCode, exitCode, true));
                }
            });
        } catch (Exception cee) {
            throw new CommandExecutionException(cee);
        }
    }

    private String createBanner(String message) {
        // The message is wrapped to the banner width minus two and framed by banner lines and "* "
        // lines; only the first wrapped line gets the "* " prefix.
        return String.format("%s%n* %n* %s%n* %n%s%n", BANNER,
                WordUtils.wrap(message, BANNER.length() - 2), BANNER);
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
      super.adjustCommandDefinition(commandDefinition);

      commandDefinition.setShortDescription(ProStringUtil.markWithPro("Run a series of commands contained in one or more stages, as configured in a liquibase flow-file."));
    }
}
