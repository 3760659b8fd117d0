/*
 * Holds one stage's parsed state: an optional condition, optional global args, and user metadata
 * that is read through an unmodifiable view or merged over flow-level metadata. The action list
 * and the variable map are returned live, so callers can fill them in place.
 */
package com.dradedex.liquibase.ext.flow.file;

import com.dradedex.liquibase.ext.flow.action.Action;
import com.dradedex.liquibase.ext.flow.condition.Condition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One stage of a flow file: its actions in file order, global args, condition, user metadata and
 * stage variables.
 */
public class Stage {

    private final List<Action> actions = new ArrayList<>();

    /**
     * This stays null until it is set, because unlike the other maps it is not created here.
     */
    private Map<String, Object> globalArgs;

    private Condition condition;

    private final Map<String, Object> userMetadata = new HashMap<>();

    private final Map<String, Object> variables = new LinkedHashMap<>();

    public List<Action> getActions() {
        return actions;
    }

    public Map<String, Object> getGlobalArgs() {
        return globalArgs;
    }

    public void setGlobalArgs(Map<String, Object> globalArgs) {
        this.globalArgs = globalArgs;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    public void addUserMetadata(String key, Object value) {
        userMetadata.put(key, value);
    }

    public Map<String, Object> getUserMetadata() {
        return Collections.unmodifiableMap(userMetadata);
    }

    /**
     * Flow values are overridden by this stage's values.
     */
    public Map<String, Object> getCombinedUserMetadata(Map<String, Object> flowUserMetadata) {
        // The stage's entries are put last so they win: flow {a=1,b=2} with stage {b=3} gives
        // {a=1,b=3}, and a null flow map yields only the stage's entries.
        Map<String, Object> combined = new LinkedHashMap<>();
        if (flowUserMetadata != null) {
            combined.putAll(flowUserMetadata);
        }
        combined.putAll(userMetadata);
        return combined;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }
}
