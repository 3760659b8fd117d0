/*
 * Holds the parsed parts of a flow file: global variables, includes, named stages, an end stage
 * and free-form user metadata. Each map field except userMetadata is a LinkedHashMap, so its
 * entries keep their insertion order. The getters return the stored maps themselves.
 */
package com.dradedex.liquibase.ext.flow.file;

import java.util.LinkedHashMap;
import java.util.Map;

class FlowFileDTO {

    private LinkedHashMap<String, Object> globalVariables;

    /**
     * Maps each include key to a string value.
     */
    private LinkedHashMap<String, String> include;

    /**
     * Stages are keyed by name, and the LinkedHashMap keeps the order in which they were added.
     */
    private LinkedHashMap<String, StageDTO> stages;

    /**
     * The end stage is kept apart from the named stages map.
     */
    private StageDTO endStage;

    private Map<String, Object> userMetadata;

    public Map<String, Object> getUserMetadata() {
        return userMetadata;
    }

    public void setUserMetadata(Map<String, Object> userMetadata) {
        this.userMetadata = userMetadata;
    }

    public LinkedHashMap<String, StageDTO> getStages() {
        return stages;
    }

    public void setStages(LinkedHashMap<String, StageDTO> stages) {
        this.stages = stages;
    }

    public StageDTO getEndStage() {
        return endStage;
    }

    public void setEndStage(StageDTO endStageDTO) {
        this.endStage = endStageDTO;
    }

    public void setGlobalVariables(LinkedHashMap<String, Object> globalVariables) {
        this.globalVariables = globalVariables;
    }

    public LinkedHashMap<String, Object> getGlobalVariables() {
        return globalVariables;
    }

    public LinkedHashMap<String, String> getInclude() {
        return include;
    }

    public void setInclude(LinkedHashMap<String, String> include) {
        this.include = include;
    }
}
