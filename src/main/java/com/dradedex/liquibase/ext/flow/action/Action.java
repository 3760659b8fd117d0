package com.dradedex.liquibase.ext.flow.action;

import com.dradedex.liquibase.ext.flow.condition.Condition;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.command.CommandResultsBuilder;
import liquibase.exception.CommandExecutionException;

/**
 * One action of a flow file stage. Each action type is registered in
 * META-INF/services/com.dradedex.liquibase.ext.flow.action.Action and found by {@link #getType()};
 * the registered instance builds the actions of its type through {@link #fromAction(Map, Map)}.
 */
public abstract class Action {

    private static final String CONDITION = "condition";

    private Condition condition;

    private Boolean continueOnError;

    private final Map<String, Object> userMetadata = new HashMap<>();

    /**
     * The value of the "type" key in the flow file that selects this action.
     */
    public abstract String getType();

    public abstract String getCommand();

    /**
     * Creates a new action of this type from the YAML map of one action.
     */
    public abstract Action fromAction(Map<String, Object> actionMap, Map<String, Object> variables);

    public abstract void execute(CommandResultsBuilder resultsBuilder) throws CommandExecutionException;

    /**
     * Called by flow validate before any stage runs. The flowFileArg is the flow file being
     * validated.
     */
    public void validate(String flowFileArg) throws CommandExecutionException {
    }

    /**
     * Reads the "condition" key of the action map; an empty condition leaves none.
     */
    public void setCondition(Map<String, Object> actionMap, Map<String, Object> variables) {
        Object conditionText = actionMap.get(CONDITION);
        if (conditionText != null) {
            this.condition = Condition.fromString(conditionText.toString(), variables);
        }
    }

    public Condition getCondition() {
        return condition;
    }

    public Boolean getContinueOnError() {
        return continueOnError;
    }

    public Map<String, Object> getUserMetadata() {
        return Collections.unmodifiableMap(userMetadata);
    }

    /**
     * Flow values are overridden by stage values, and those by this action's values.
     */
    public Map<String, Object> getCombinedUserMetadata(Map<String, Object> flowUserMetadata, Map<String, Object> stageUserMetadata) {
        Map<String, Object> combined = new LinkedHashMap<>();
        if (flowUserMetadata != null) {
            combined.putAll(flowUserMetadata);
        }
        if (stageUserMetadata != null) {
            combined.putAll(stageUserMetadata);
        }
        combined.putAll(userMetadata);
        return combined;
    }

    protected void addUserMetadata(Map<String, Object> userMetadata, Action target) {
        if (userMetadata != null) {
            target.userMetadata.putAll(userMetadata);
        }
    }
}
