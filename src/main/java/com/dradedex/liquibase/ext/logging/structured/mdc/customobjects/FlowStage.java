/*
 * Describes one flow stage for structured logging: its name, user metadata, stage variables and an
 * ordered map of its actions keyed by number.
 */
package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.logging.mdc.CustomMdcObject;

/**
 * One stage of a flow file, with its actions keyed by their number.
 */
public class FlowStage implements CustomMdcObject {

    private String name;

    private Map<String, Object> userMetadata;

    private Map<String, Object> stageVars;

    /**
     * Starts as an empty LinkedHashMap, so addAction keeps actions in insertion order. setActions
     * replaces the map outright, and a null passed there makes a later addAction throw
     * NullPointerException.
     */
    private Map<String, FlowAction> actions = new LinkedHashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Object> getUserMetadata() {
        return userMetadata;
    }

    public void setUserMetadata(Map<String, Object> userMetadata) {
        this.userMetadata = userMetadata;
    }

    public Map<String, Object> getStageVars() {
        return stageVars;
    }

    public void setStageVars(Map<String, Object> stageVars) {
        this.stageVars = stageVars;
    }

    public Map<String, FlowAction> getActions() {
        return actions;
    }

    public void setActions(Map<String, FlowAction> actions) {
        this.actions = actions;
    }

    /**
     * A repeated key replaces the earlier action but keeps its original position, as LinkedHashMap
     * does.
     */
    public void addAction(String key, FlowAction action) {
        actions.put(key, action);
    }
}
