package com.dradedex.liquibase.ext.flow.action;

import liquibase.plugin.Plugin;

/**
 * Creates the action that runs a flow shell command. The registered service with the highest
 * priority is used.
 */
public interface FlowShellCommandActionService extends Plugin {

    default int getPriority() {
        return PRIORITY_DEFAULT;
    }

    default FlowShellCommandAction createFlowShellCommandAction(String cmd) {
        return new FlowShellCommandAction(cmd);
    }
}
