/*
 * Names one included file for structured logging: an alias and a path.
 */
package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import liquibase.logging.mdc.CustomMdcObject;

/**
 * One included file: its alias and path.
 */
public class IncludeFile implements CustomMdcObject {

    /**
     * Package-private, so classes in this package can read or set it without the accessors.
     */
    String name;

    String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
