/*
 * Holds a SQL Server file group as a snapshot object whose name and schema live in named
 * attributes, read and written through the base class.
 */
package com.dradedex.liquibase.ext.appdba.partition;

import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

/**
 * A SQL Server file group, named where tables, indexes and partitions are stored.
 */
public class FileGroup extends AbstractDatabaseObject {

    @Override
    public DatabaseObject[] getContainingObjects() {
        // Returns null, so a file group is reported as held by no schema or catalog.
        return null;
    }

    @Override
    public String getName() {
        return getAttribute("name", String.class);
    }

    @Override
    public FileGroup setName(String name) {
        setAttribute("name", name);
        return this;
    }

    @Override
    public Schema getSchema() {
        return getAttribute("schema", Schema.class);
    }

    @Override
    public String toString() {
        return getName();
    }
}
