package com.dradedex.liquibase.ext.command.checks;

/**
 * The custom script settings of a checks command: the script search paths (null for any
 * location) and whether custom script checks may run.
 */
public class CustomScriptArguments {

    private final String pathList;
    private final Boolean enabled;

    public CustomScriptArguments(String pathList, Boolean enabled) {
        this.pathList = pathList;
        this.enabled = enabled;
    }

    public String getPathList() {
        return pathList;
    }

    public Boolean getEnabled() {
        return enabled;
    }
}
