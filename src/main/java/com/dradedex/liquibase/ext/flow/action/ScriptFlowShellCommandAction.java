/*
 * Runs a flow shell command written as "<type> <scriptPath> [args...]" by handing it to the script
 * command step rather than to an operating-system shell. run builds script bindings from the
 * current scope's condition variables, splits the command into the script path and a comma-joined
 * argument string, then executes a CommandScope. The results are kept on the instance, so
 * getCommandOutput only returns the script's "returnValue" after run has completed.
 */
package com.dradedex.liquibase.ext.flow.action;

import com.dradedex.liquibase.ext.command.ScriptCommandStep;

import java.util.Map;

import javax.script.Bindings;
import javax.script.SimpleBindings;

import liquibase.Scope;
import liquibase.command.CommandResults;
import liquibase.command.CommandScope;
import liquibase.exception.LiquibaseException;
import liquibase.exception.UnexpectedLiquibaseException;

public class ScriptFlowShellCommandAction extends FlowShellCommandAction {

    private CommandResults results;

    public ScriptFlowShellCommandAction() {}

    public ScriptFlowShellCommandAction(String cmd) {
        super(cmd);
    }

    @Override
    public String getType() {
        return "script";
    }

    @Override
    public Action fromAction(Map<String, Object> actionMap, Map<String, Object> variables) {
        return this;
    }

    @Override
    public void run(boolean keepTempFiles) {
        try {
            Bindings bindings = new SimpleBindings();
            // Condition variables, when the current scope holds them, become script bindings;
            // otherwise the script gets empty bindings.
            if (Scope.getCurrentScope().has("conditionVariables")) {
                bindings.putAll(Scope.getCurrentScope().get("conditionVariables", Map.class));
            }

            // The split is on single spaces, so part 0 is the type and part 1 the script path; a
            // command with no second part is rejected here.
            final String[] parts = getCommand().split(" ");
            String scriptName = null;
            if (parts.length > 1) {
                scriptName = parts[1];
            }
            else {
                throw new LiquibaseException("No script name specified in shell exec command '"+getCommand()+"'");
            }

            // Arguments from index 2 on are joined with commas, e.g. "groovy run.groovy a b" gives
            // "a,b"; with no arguments the string is empty.
            StringBuilder builder = new StringBuilder();
            if (parts.length > 2) {
                for (int i = 2; i < parts.length; i++) {
                    if (i > 2) {
                        builder.append(",");
                    }
                    builder.append(parts[i]);
                }
            }


            CommandScope commandScope = new CommandScope(ScriptCommandStep.COMMAND_NAME);
            commandScope.addArgumentValue(ScriptCommandStep.SCRIPT_PATH_ARG, scriptName);
            commandScope.addArgumentValue(ScriptCommandStep.SCRIPT_TYPE_ARG, getCommand());
            commandScope.addArgumentValue(ScriptCommandStep.SCRIPT_ARGS, builder.toString());
            commandScope.addArgumentValue(ScriptCommandStep.BINDINGS_ARG.getName(), bindings);
            results = commandScope.execute();
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(ScriptFlowShellCommandAction.class).severe("Unable to execute command: "+getCommand()+": "+e.getMessage());
            throw new UnexpectedLiquibaseException("Unable to execute command: "+getCommand()+": "+e.getMessage(), e);
        }
    }

    @Override
    public String getCommandOutput() {
        // Null before the script has run.
        return results == null ? null : (String) results.getResult("returnValue");
    }
}
