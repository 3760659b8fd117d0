package com.dradedex.liquibase.ext.command.helpers;

import java.util.Collections;
import java.util.List;

import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;

/**
 * Command step that reads --auto-update (on/off) and provides it to later steps as a Boolean dependency under this
 * class: true for on, false for off, null when not set (the user is asked).
 */
public class ChecksAutoUpdateArgument extends AbstractArgumentCommandStep {

    protected static final String[] COMMAND_NAME = {"checks", "autoUpdateArgument"};

    public static final CommandArgumentDefinition<String> CHECKS_AUTO_UPDATE_ARG;

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);

        CHECKS_AUTO_UPDATE_ARG = builder.argument("autoUpdate", String.class)
                .description("Allow automatic backup and updating of the checks-settings file when new checks are available. Options: [on|off]")
                .setValueHandler(value -> {
                    if (value == null) {
                        return null;
                    }
                    String string = String.valueOf(value).trim();
                    if (!string.equalsIgnoreCase("on") && !string.equalsIgnoreCase("off")) {
                        throw new IllegalArgumentException("Invalid value '" + string + "' for auto-update. Valid values are 'on' and 'off'.");
                    }
                    return string.toLowerCase();
                })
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
        return Collections.singletonList(ChecksAutoUpdateArgument.class);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        String autoUpdate = commandScope.getArgumentValue(CHECKS_AUTO_UPDATE_ARG);
        commandScope.provideDependency(ChecksAutoUpdateArgument.class, autoUpdate == null ? null : "on".equals(autoUpdate));
    }
}
