/*
 * Holds one stage as read from a flow file. It has getters only; its one derived behaviour is that
 * stage variables are created empty on first request.
 */
package com.dradedex.liquibase.ext.flow.file;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One parsed stage of a flow file. The field names are the YAML keys.
 */
class StageDTO {

    private List<Map<String, Object>> actions;

    private Map<String, Object> globalArgs;

    private String condition;

    private Map<String, Object> userMetadata;

    /**
     * A LinkedHashMap keeps the stage variables in the order they were put.
     */
    private LinkedHashMap<String, Object> stageVariables;

    public List<Map<String, Object>> getActions() {
        return actions;
    }

    public Map<String, Object> getGlobalArgs() {
        return globalArgs;
    }

    public String getCondition() {
        return condition;
    }

    public Map<String, Object> getUserMetadata() {
        return userMetadata;
    }

    /**
     * Never null.
     */
    public Map<String, Object> getStageVariables() {
        // Created on the first call and then kept, so later calls return the same map and
        // additions made through it stay in this stage.
        if (stageVariables == null) {
            stageVariables = new LinkedHashMap<>();
        }
        return stageVariables;
    }
}
