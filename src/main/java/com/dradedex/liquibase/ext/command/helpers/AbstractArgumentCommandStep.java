/*
 * Base for Liquibase command steps that hide their command name from help output and must list the
 * dependency classes they provide.
 */
package com.dradedex.liquibase.ext.command.helpers;

import liquibase.util.HelpUtil;

import java.util.List;

import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandDefinition;

public abstract class AbstractArgumentCommandStep extends AbstractCommandStep {

    /**
     * Declared final, so subclasses cannot skip hiding the name.
     */
    @Override
    public final void adjustCommandDefinition(CommandDefinition commandDefinition) {
        HelpUtil.hideCommandNameInHelpView(commandDefinition);
    }

    abstract public List<Class<?>> providedDependencies();
}
