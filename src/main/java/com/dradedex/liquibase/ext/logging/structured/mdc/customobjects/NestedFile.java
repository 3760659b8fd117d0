package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import liquibase.logging.mdc.CustomMdcObject;

/**
 * One nested flow file: its name, the stage that runs it and its path.
 */
public class NestedFile implements CustomMdcObject {

    String name;

    String rootStage;

    String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRootStage() {
        return rootStage;
    }

    public void setRootStage(String rootStage) {
        this.rootStage = rootStage;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
