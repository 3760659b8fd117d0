/*
 * Runs the 'checks customize' command: it loads the checks settings through
 * CheckSettingsConfigHelper, finds the named configurable check and the rule it derives from,
 * changes the check's severity, asks for each of its parameters, and writes the settings back
 * before showing a table filtered to that check. The auto-update and auto-enable flags come as
 * Boolean dependencies from two helper steps that must run first. promptForParameters is public
 * and static, and it also accepts a null rule, in which case only default values are offered.
 */
package com.dradedex.liquibase.ext.command.checks;

import com.dradedex.liquibase.ext.checks.config.CheckSettingsConfigHelper;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.command.helpers.ChecksAutoEnableNewChecksArgument;
import com.dradedex.liquibase.ext.command.helpers.ChecksAutoUpdateArgument;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.exception.LiquibaseException;
import liquibase.ui.InputHandler;

/**
 * Prompts for the severity and the parameters of a configurable check and writes them to the checks settings file.
 */
public class ChecksCustomizeCommandStep extends AbstractChecksCommandStep {

    public static final String[] COMMAND_NAME = {"checks", "customize"};

    public static final CommandArgumentDefinition<String> CHECK_NAME_ARG;
    public static final CommandArgumentDefinition<String> CHECKS_SETTINGS_FILE_ARG;

    /**
     * Shared by both lookups in run, so the two failures read alike; the first lookup also appends
     * a hint to run 'liquibase checks show'.
     */
    private static final String NOT_CONFIGURABLE = "does not have customization options";

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        CHECK_NAME_ARG = builder.argument("checkName", String.class).required().description("Name of check to configure").build();
        CHECKS_SETTINGS_FILE_ARG = builder.argument("checksSettingsFile", String.class).description("Relative or fully qualified path to a configuration file for checks execution").build();
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        // Makes the two helper steps run first; run reads their Boolean values back with
        // getDependency.
        return Arrays.asList(ChecksAutoUpdateArgument.class, ChecksAutoEnableNewChecksArgument.class);
    }

    @Override
    public final void run(final CommandResultsBuilder resultsBuilder) throws Exception {
        final CommandScope commandScope = resultsBuilder.getCommandScope();
        final String checksSettingsFile = commandScope.getConfiguredValue(CHECKS_SETTINGS_FILE_ARG).getValue();
        final String checkName = commandScope.getConfiguredValue(CHECK_NAME_ARG).getValue();

        final List<AbstractLiquibaseRule> rules = listAllRules();
        Boolean autoUpdate = (Boolean) commandScope.getDependency(ChecksAutoUpdateArgument.class);
        Boolean autoEnableNewChecks = (Boolean) commandScope.getDependency(ChecksAutoEnableNewChecksArgument.class);
        CheckSettingsConfigHelper helper = new CheckSettingsConfigHelper(checksSettingsFile, autoUpdate, autoEnableNewChecks);

        final CheckSettingsConfig csc = helper.read(rules);
        throwExceptionIfPackageFile(csc);
        // A null config ends the command with status 0, and nothing is prompted or written.
        if (csc == null) {
            resultsBuilder.addResult("statusCode", 0);
            return;
        }

        DynamicRule rule = csc.getDynamicConfigurableRuleByShortName(checkName, NOT_CONFIGURABLE + ". Run 'liquibase checks show' to see a list of all available checks and customization options for checks.");
        // The parent rule supplies the parameter definitions asked for below, while the dynamic
        // rule holds the current values and receives the new ones.
        AbstractLiquibaseRule parentRule = findConfigurableParentRule(rule, rules, checkName, NOT_CONFIGURABLE);

        // Severity is handled before the parameters, and helper.write below is reached only if the
        // parameter prompts finish without an exception.
        modifySeverity(rule);
        try {
            // Puts the config in scope as checkSettingsConfig for the parameter code called while
            // prompting; any exception from the block is rethrown wrapped in a LiquibaseException.
            Scope.child("checkSettingsConfig", csc, () -> {
                List<DynamicRuleParameter> newParameterValues = promptForParameters(parentRule.getParameters(), rule);
                // Secondary parameters are generated from the primary answers and appended after
                // them. They are prompted through a new list, so the newParameterValues scope
                // value seen during those prompts holds only secondary answers.
                newParameterValues.addAll(promptForParameters(parentRule.generateSecondaryParameters(newParameterValues), rule));
                // Replaces the rule's parameters with the answers; a parameter whose prompt was
                // skipped has no entry here.
                rule.setParameters(newParameterValues);
            });
        } catch (Exception e) {
            throw new LiquibaseException(e);
        }
        helper.write(csc);

        Scope.getCurrentScope().getUI().sendMessage("Customization complete. Review the table below to confirm your changes.");
        showFilteredTable(resultsBuilder, Collections.singletonList(rule.getShortName()), csc);
        csc.outputWarningMessage();
        resultsBuilder.addResult("statusCode", 0);
    }

    /**
     * Asks for a value of each parameter that applies, offering the rule's current value (or the parameter's
     * default). The values given so far are in scope under "newParameterValues" while each parameter is asked for.
     *
     * @return the new values, in the order of the parameters
     */
    public static List<DynamicRuleParameter> promptForParameters(List<RuleParameter<?>> parameters, DynamicRule rule) throws Exception {
        List<DynamicRuleParameter> newParameterValues = new ArrayList<>();
        for (RuleParameter<?> parameter : parameters) {
            // Each parameter gets a fresh child scope that exposes the same growing list, so
            // shouldPrompt and convertAndValidate can depend on earlier answers; for example, the
            // third parameter sees the values of the first two, unless one of them was skipped.
            Scope.child("newParameterValues", newParameterValues, () -> {
                // A skipped parameter adds nothing, so the returned list can be shorter than the
                // parameter list.
                if (!parameter.shouldPrompt(newParameterValues)) {
                    return;
                }
                // With no rule, or with no stored value, the parameter's default is offered
                // instead; a stored null also falls back to the default.
                DynamicRuleParameter current = rule == null ? null : rule.getParameter(parameter.getParameter());
                Object currentValue = current != null && current.getValue() != null ? current.getValue() : parameter.getDefaultValue();
                String options = parameter.getOptions();
                // Builds a new line followed by NAME (description; options; optional), leaving out
                // the options part when getOptions is null and leaving out the optional tag for
                // required parameters.
                String message = System.lineSeparator() + parameter.getParameter().name() + " (" + parameter.getParameter().description
                        + (options == null ? "" : "; " + options) + (parameter.isOptional() ? "; optional" : "") + ")";
                Object value = Scope.getCurrentScope().getUI().prompt(message, currentValue, new InputHandler<Object>() {
                    @Override
                    public Object parseInput(String input, Class<Object> type) {
                        return parameter.convertAndValidate(input, newParameterValues);
                    }

                    // an empty answer takes the offered value; with none, only an optional parameter may stay empty
                    @Override
                    public boolean shouldAllowEmptyInput() {
                        return currentValue != null || parameter.isOptional();
                    }
                }, Object.class);
                newParameterValues.add(new DynamicRuleParameter(parameter.getParameter(), value));
            });
        }
        return newParameterValues;
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        super.adjustCommandDefinition(commandDefinition);
        commandDefinition.setShortDescription("Customize the severity and the parameters of a check");
    }
}
