/*
 * Implements 'checks disable' by handing the settings file path, the comma-separated check names
 * and the two auto flags to the inherited doWork. It also overrides the base class's hooks that
 * test, apply and name the change for a single rule. The flags come as Boolean dependencies from
 * the helper steps listed in requiredDependencies.
 */
package com.dradedex.liquibase.ext.command.checks;

import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.command.helpers.ChecksAutoEnableNewChecksArgument;
import com.dradedex.liquibase.ext.command.helpers.ChecksAutoUpdateArgument;

import java.util.Arrays;
import java.util.List;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;

/**
 * Disables the named checks in the checks settings file.
 */
public class ChecksDisableCommandStep extends AbstractChecksStateModificationCommand {

    public static final String[] COMMAND_NAME = {"checks", "disable"};

    public static final CommandArgumentDefinition<String> CHECK_NAME_ARG;
    public static final CommandArgumentDefinition<String> CHECKS_SETTINGS_FILE_ARG;

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        CHECK_NAME_ARG = builder.argument("checkName", String.class).required().description("Comma-separated list of the names of the checks to disable").build();
        CHECKS_SETTINGS_FILE_ARG = builder.argument("checksSettingsFile", String.class).description("Relative or fully qualified path to a configuration file for checks execution").build();
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        return Arrays.asList(ChecksAutoUpdateArgument.class, ChecksAutoEnableNewChecksArgument.class);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        // statusCode 0 is added only when doWork returns true; otherwise run ends without a status
        // result.
        if (doWork(resultsBuilder, commandScope.getConfiguredValue(CHECKS_SETTINGS_FILE_ARG).getValue(),
                commandScope.getConfiguredValue(CHECK_NAME_ARG).getValue(),
                (Boolean) commandScope.getDependency(ChecksAutoUpdateArgument.class),
                (Boolean) commandScope.getDependency(ChecksAutoEnableNewChecksArgument.class))) {
            resultsBuilder.addResult("statusCode", 0);
        }
    }

    @Override
    public boolean validateStateModification(AbstractConfigurableRule rule, String checkName) {
        // A rule that is already off is reported to the user and answered with false; only an
        // enabled rule gets true.
        if (!rule.isEnabled()) {
            Scope.getCurrentScope().getUI().sendMessage(String.format("%nCheck '%s' is already disabled.", checkName));
            return false;
        }
        return true;
    }

    @Override
    public void doStateModification(AbstractConfigurableRule rule) {
        // Only clears the rule's own flag; unlike the enable command, no chained checks are
        // touched.
        rule.setEnabled(false);
    }

    @Override
    public String describeStateModification() {
        // The past-tense word naming this change.
        return "disabled";
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        super.adjustCommandDefinition(commandDefinition);
        commandDefinition.setShortDescription("Disable one or more checks");
    }
}
