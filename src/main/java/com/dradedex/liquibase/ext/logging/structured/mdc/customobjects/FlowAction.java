/*
 * Carries one flow action's type, command and user metadata as a custom MDC object for structured
 * logging; it only stores what its setters receive.
 */
package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import java.util.Map;

import liquibase.logging.mdc.CustomMdcObject;

/**
 * One action of a flow file stage.
 */
public class FlowAction implements CustomMdcObject {

    private String type;

    private String command;

    /**
     * The setter stores the map as given, without copying it or checking it for null.
     */
    private Map<String, Object> userMetadata;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public Map<String, Object> getUserMetadata() {
        return userMetadata;
    }

    public void setUserMetadata(Map<String, Object> userMetadata) {
        this.userMetadata = userMetadata;
    }
}
