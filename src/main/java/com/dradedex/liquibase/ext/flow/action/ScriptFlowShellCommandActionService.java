/*
 * Picks the script-backed action when a registered script executor matches the command's first
 * word, and otherwise defers to the standard service.
 */
package com.dradedex.liquibase.ext.flow.action;

import com.dradedex.liquibase.ext.scripts.ScriptExecutor;
import com.dradedex.liquibase.ext.scripts.ScriptExecutorFactory;

import liquibase.Scope;

public class ScriptFlowShellCommandActionService extends StandardFlowShellCommandActionService {

    @Override
    public int getPriority() {
        // The service reports priority 101 whenever any script executor is registered, and the
        // parent's priority otherwise.
        ScriptExecutorFactory scriptExecutorFactory = Scope.getCurrentScope().getSingleton(ScriptExecutorFactory.class);
        if (scriptExecutorFactory.hasScriptExecutors()) {
            return 101;
        }
        return super.getPriority();
    }

    @Override
    public FlowShellCommandAction createFlowShellCommandAction(String cmd) {
        // The first space-separated word selects the executor, e.g. "groovy x.groovy" looks up
        // "groovy".
        String[] cmdParts = cmd.split(" ");
        String scriptType = cmdParts[0];
        ScriptExecutorFactory scriptExecutorFactory = Scope.getCurrentScope().getSingleton(ScriptExecutorFactory.class);
        ScriptExecutor scriptExecutor = scriptExecutorFactory.getScriptExecutor(scriptType, null);
        if (scriptExecutor == null) {
            return super.createFlowShellCommandAction(cmd);
        }
        return new ScriptFlowShellCommandAction(cmd);
    }
}
