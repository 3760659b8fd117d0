package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.logging.mdc.CustomMdcObject;

/**
 * The stages of a flow file, keyed by their number ("1", "2", ...).
 */
public class Stages implements CustomMdcObject {

    private Map<String, FlowStage> stage = new LinkedHashMap<>();

    public Map<String, FlowStage> getStage() {
        return stage;
    }

    public void setStage(Map<String, FlowStage> stage) {
        this.stage = stage;
    }
}
