package com.dradedex.liquibase.ext.command;

import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandDefinition;

public abstract class AbstractRollbackOnErrorCommand extends AbstractCommandStep {

    /**
     * Adjusts the definition of a command that uses this step. A pipeline size of 1 means no other
     * step shares the pipeline.
     */
    public static void doAdjustCommandDefinition(CommandDefinition commandDefinition) {
        // a command whose pipeline holds only this step is marked internal
        if (commandDefinition.getPipeline().size() == 1) {
            commandDefinition.setInternal(true);
        }
    }

}
