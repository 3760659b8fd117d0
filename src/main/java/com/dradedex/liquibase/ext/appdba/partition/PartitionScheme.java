package com.dradedex.liquibase.ext.appdba.partition;

import java.util.List;

import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

/**
 * A SQL Server partition scheme: its name and the file groups the partitions map to, in order.
 */
public class PartitionScheme extends AbstractDatabaseObject {

    @Override
    public DatabaseObject[] getContainingObjects() {
        return null;
    }

    @Override
    public String getName() {
        return getAttribute("name", String.class);
    }

    @Override
    public PartitionScheme setName(String name) {
        setAttribute("name", name);
        return this;
    }

    @Override
    public Schema getSchema() {
        return getAttribute("schema", Schema.class);
    }

    public List<FileGroup> getBoundaryFileGroups() {
        return getAttribute("boundaryFileGroups", List.class);
    }
}
