/*
 * Validates a flow file without running it. run loads the file with the shell interpreter set in a
 * child scope. It then walks each named stage and then the endStage, calling each action's own
 * validate and recording any action that runs a nested flow. Errors are collected rather than
 * stopping the walk. Either all of them are thrown together in one CommandExecutionException, or a
 * success message is shown and the results are added. While a stage's actions are validated, its
 * globalArgs are registered as a configuration provider and then removed.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.flow.action.Action;
import com.dradedex.liquibase.ext.flow.action.LiquibaseCommandAction;
import com.dradedex.liquibase.ext.flow.file.FlowFile;
import com.dradedex.liquibase.ext.flow.file.FlowFileHelper;
import com.dradedex.liquibase.ext.flow.file.FlowFileLoad;
import com.dradedex.liquibase.ext.flow.file.Stage;
import com.dradedex.liquibase.ext.flow.provider.StageGlobalArgsValueProvider;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.exception.CommandExecutionException;

/**
 * Loads a flow file and validates every action of every stage and of the endStage. The results
 * "validated" and "flowFilePath" (the {@link FlowFileLoad}) are what the flow command runs.
 */
public class FlowValidateCommandStep extends AbstractFlowCommand {
    public static final String[] COMMAND_NAME = {"flow", "validate"};
    public static final CommandArgumentDefinition<String> FLOW_FILE;
    public static final CommandArgumentDefinition<Boolean> FLOW_FILE_STRICT_PARSING;
    public static final CommandArgumentDefinition<String> FLOW_SHELL_INTERPRETER;
    public static final CommandArgumentDefinition<String> FLOW_INTEGRATION;

    static {
        // All four arguments are registered under the flow validate name through this one builder.
        CommandBuilder commandBuilder = new CommandBuilder(COMMAND_NAME);

        // Defaults to the same file name the flow command uses, so both commands look for the same
        // file when none is given.
        FLOW_FILE = commandBuilder.argument("flowFile", String.class)
                .defaultValue(FlowCommandStep.DEFAULT_FLOW_FILE_NAME)
                .description("The path to the configuration yaml file which contains one or more 'stages' of commands to be validated.")
                .build();

        // Defaults to true; run inverts this value into the lenient flag that FlowFileHelper.load
        // takes.
        FLOW_FILE_STRICT_PARSING = commandBuilder.argument("flowFileStrictParsing", Boolean.class)
                .defaultValue(true)
                .description("Parse flow-file YAML to allow only Liquibase flow-file specific properties, indentations, and structure.")
                .build();

        FLOW_SHELL_INTERPRETER = commandBuilder.argument("flowShellInterpreter", String.class)
                .description("The default interpreter used to execute shell commands. EXAMPLES: bash, sh, cmd.")
                .build();

        FLOW_INTEGRATION = commandBuilder.argument("flowIntegration", String.class)
                .hidden()
                .defaultValue("cli")
                .description("Name of the integration that is executing flow")
                .build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][] { COMMAND_NAME };
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        String flowFileArg = commandScope.getArgumentValue(FLOW_FILE);
        // Boolean.TRUE.equals reads a null value as false, which means lenient parsing.
        boolean strictParsing = Boolean.TRUE.equals(commandScope.getArgumentValue(FLOW_FILE_STRICT_PARSING));
        // A nested flow inherits the variables of the flow that runs it.
        Map<String, Object> inheritedVariables = Scope.getCurrentScope().get("flowFileInheritedVariables", Map.class);

        Map<String, Object> scopedValues = new LinkedHashMap<>();
        // The interpreter is placed only in the child scope used for loading, so it applies while
        // the file is parsed but not in the enclosing scope.
        scopedValues.put(FLOW_SHELL_INTERPRETER.getName(), commandScope.getArgumentValue(FLOW_SHELL_INTERPRETER));
        FlowFileLoad flowFileLoad;
        try {
            flowFileLoad = Scope.child(scopedValues, () -> FlowFileHelper.load(flowFileArg, !strictParsing, inheritedVariables));
        } catch (IOException e) {
            // When the IOException has a cause, the cause's message is shown instead of the
            // exception's own.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            throw new CommandExecutionException(String.format("Flow file '%s' is not valid:%n    %s", flowFileArg, message), e);
        }

        List<String> errors = new ArrayList<>();
        FlowFile flowFile = flowFileLoad.flowFile;
        // Stages are checked in the order getStages iterates them and the endStage comes last, so
        // errors are listed in that order.
        for (Map.Entry<String, Stage> stageEntry : flowFile.getStages().entrySet()) {
            validateStage(stageEntry.getKey(), stageEntry.getValue(), flowFileArg, errors, flowFileLoad);
        }
        // The endStage goes through the same checks as any stage, and validateStage returns at
        // once when the file has none.
        validateStage("endStage", flowFile.getEndStage(), flowFileArg, errors, flowFileLoad);

        if (!errors.isEmpty()) {
            // The header is followed by each error on its own line indented by four spaces, so two
            // errors give three lines in all.
            throw new CommandExecutionException(String.format("Flow file '%s' is not valid:%n    %s", flowFileArg,
                    String.join(String.format("%n    "), errors)));
        }
        Scope.getCurrentScope().getUI().sendMessage(String.format("Flow file '%s' is valid.", flowFileArg));
        // These results are reached only when no error was found, since an invalid file throws
        // before this point.
        resultsBuilder.addResult("validated", Boolean.TRUE);
        resultsBuilder.addResult("flowFilePath", flowFileLoad);
    }

    /**
     * The stage's globalArgs apply while its actions are validated, as they do when it runs.
     */
    private void validateStage(String stageName, Stage stage, String flowFileArg, List<String> errors, FlowFileLoad flowFileLoad) {
        // A null stage, such as an absent endStage, adds no errors.
        if (stage == null) {
            return;
        }
        LiquibaseConfiguration liquibaseConfiguration = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);
        StageGlobalArgsValueProvider stageValueProvider = new StageGlobalArgsValueProvider(stage.getGlobalArgs());
        try {
            // The provider is registered before any action validates and unregistered in finally,
            // so a stage's globalArgs don't carry into the next stage, even when validate throws
            // something other than CommandExecutionException.
            liquibaseConfiguration.registerProvider(stageValueProvider);
            // Actions are numbered from 1 in stage order, and the counter also advances past
            // failing actions. The number in an error is therefore the action's position; for
            // example, the third action is reported as action 3.
            int actionNumber = 1;
            for (Action action : stage.getActions()) {
                try {
                    action.validate(flowFileArg);
                    // This runs only when validate didn't throw, so a nested flow action that
                    // fails validation isn't recorded.
                    addNestedFlowFile(stageName, action, flowFileLoad);
                } catch (CommandExecutionException e) {
                    // Only CommandExecutionException is collected here. Any other exception ends
                    // validation at once, after the finally block of validateStage.
                    errors.add(String.format("Stage '%s', action %d (%s): %s", stageName, actionNumber, action, e.getMessage().trim()));
                }
                actionNumber++;
            }
        } finally {
            liquibaseConfiguration.unregisterProvider(stageValueProvider);
        }
    }

    /**
     * A liquibase action running the flow command is recorded by its flow file and stage.
     */
    private void addNestedFlowFile(String stageName, Action action, FlowFileLoad flowFileLoad) throws CommandExecutionException {
        // Only Liquibase command actions whose command resolves to the flow command itself count
        // as nested flows.
        if (!(action instanceof LiquibaseCommandAction)
                || !Arrays.equals(LiquibaseCommandAction.getActualCommandName(action.getCommand()), FlowCommandStep.COMMAND_NAME)) {
            return;
        }
        Object nestedFlowFile = ((LiquibaseCommandAction) action).getCmdArgs().get(FlowCommandStep.FLOW_FILE.getName());
        if (nestedFlowFile != null) {
            // The map is created lazily, so nestedFlowFiles stays null for a file with no nested
            // flows. Entries map the flow file path to a stage name. When two stages run the same
            // file, the later stage name replaces the earlier one, but the entry keeps its first
            // position.
            if (flowFileLoad.nestedFlowFiles == null) {
                flowFileLoad.nestedFlowFiles = new LinkedHashMap<>();
            }
            flowFileLoad.nestedFlowFiles.put(String.valueOf(nestedFlowFile), stageName);
        }
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        super.adjustCommandDefinition(commandDefinition);

        commandDefinition.setShortDescription(ProStringUtil.markWithPro("Validate a liquibase flow-file and report any errors in it."));
    }
}
