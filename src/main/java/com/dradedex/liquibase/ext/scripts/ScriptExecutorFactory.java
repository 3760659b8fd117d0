package com.dradedex.liquibase.ext.scripts;

import java.util.List;

import javax.script.Bindings;

import liquibase.Scope;
import liquibase.SingletonObject;

/**
 * Chooses the script executor for a script type among those the current scope's service locator
 * finds.
 */
public class ScriptExecutorFactory implements SingletonObject {

    /**
     * The executor with the highest priority for the type among those that support it, with the
     * bindings set, or null when none has a priority above -1 for it. A new instance is returned on
     * each call.
     */
    public ScriptExecutor getScriptExecutor(String scriptType, Bindings bindings) {
        ScriptExecutor scriptExecutor = null;
        int highestPriority = -1;
        for (ScriptExecutor executor : findExecutors()) {
            if (!executor.supports(scriptType)) {
                continue;
            }
            int priority = executor.getPriority(scriptType);
            if (priority > highestPriority) {
                highestPriority = priority;
                scriptExecutor = executor;
            }
        }
        if (scriptExecutor != null) {
            scriptExecutor.setBindings(bindings);
        }
        return scriptExecutor;
    }

    public boolean hasScriptExecutors() {
        return !findExecutors().isEmpty();
    }

    private static List<ScriptExecutor> findExecutors() {
        return Scope.getCurrentScope().getServiceLocator().findInstances(ScriptExecutor.class);
    }
}
