package com.dradedex.liquibase.ext.command.helpers;

import java.util.Collections;
import java.util.List;

import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;

/**
 * Command step that reads --auto-enable-new-checks and provides it to later steps as a Boolean dependency under
 * this class.
 */
public class ChecksAutoEnableNewChecksArgument extends AbstractArgumentCommandStep {

    protected static final String[] COMMAND_NAME = {"checks", "autoEnableNewChecksArgument"};

    public static final CommandArgumentDefinition<Boolean> CHECKS_AUTO_ENABLE_NEW_CHECKS_ARG;

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);

        CHECKS_AUTO_ENABLE_NEW_CHECKS_ARG = builder.argument("autoEnableNewChecks", Boolean.class)
                .description("Automatically enable new checks when the checks-settings file is updated with them.")
                .build();
    }

    /**
     * The helper command itself is not listed in the help; the commands it serves are.
     */
    @Override
    public boolean isInternal() {
        return true;
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public List<Class<?>> providedDependencies() {
        return Collections.singletonList(ChecksAutoEnableNewChecksArgument.class);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        commandScope.provideDependency(ChecksAutoEnableNewChecksArgument.class, commandScope.getArgumentValue(CHECKS_AUTO_ENABLE_NEW_CHECKS_ARG));
    }
}
