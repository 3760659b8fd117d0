package com.dradedex.liquibase.ext.appdba.partition;

import java.util.List;

import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

/**
 * A SQL Server partition function: its name and the boundary values that split the partitions, in order.
 */
public class PartitionFunction extends AbstractDatabaseObject {

    @Override
    public DatabaseObject[] getContainingObjects() {
        return null;
    }

    @Override
    public String getName() {
        return getAttribute("name", String.class);
    }

    @Override
    public PartitionFunction setName(String name) {
        setAttribute("name", name);
        return this;
    }

    @Override
    public Schema getSchema() {
        return getAttribute("schema", Schema.class);
    }

    public List<Object> getBoundaryValues() {
        return getAttribute("boundaryValues", List.class);
    }
}
