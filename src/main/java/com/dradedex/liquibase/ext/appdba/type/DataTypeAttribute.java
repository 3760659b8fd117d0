/*
 * Holds one composite-type attribute's name, type, collation and parent type in the generic
 * attribute map of AbstractDatabaseObject, under the keys "name", "type", "collation" and
 * "parentType". The setters return this so calls can be chained. Schema and containing object are
 * both read through the parent type, so they only mean something once setParentType has been
 * called.
 */
package com.dradedex.liquibase.ext.appdba.type;

import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

/**
 * One attribute of a composite type: a name, a data type and an optional collation. In a changelog
 * it is written as a dataTypeAttribute element inside the change.
 */
public class DataTypeAttribute extends AbstractDatabaseObject {

    public DataTypeAttribute() {
    }

    /**
     * Sets only name and type; collation and parent type stay unset and read back as null.
     */
    public DataTypeAttribute(String name, String type) {
        setName(name);
        setType(type);
    }

    @Override
    public DatabaseObject[] getContainingObjects() {
        // With no parent type set, the array is not empty: it holds one null element.
        return new DatabaseObject[]{getParentType()};
    }

    @Override
    public String getName() {
        return getAttribute("name", String.class);
    }

    @Override
    public DataTypeAttribute setName(String name) {
        setAttribute("name", name);
        return this;
    }

    @Override
    public Schema getSchema() {
        CompositeType parentType = getParentType();
        // An attribute without a parent type has no schema, so null is returned rather than
        // throwing.
        return parentType == null ? null : parentType.getSchema();
    }

    public CompositeType getParentType() {
        return getAttribute("parentType", CompositeType.class);
    }

    public DataTypeAttribute setParentType(CompositeType parentType) {
        setAttribute("parentType", parentType);
        return this;
    }

    public String getType() {
        return getAttribute("type", String.class);
    }

    public DataTypeAttribute setType(String type) {
        setAttribute("type", type);
        return this;
    }

    public String getCollation() {
        return getAttribute("collation", String.class);
    }

    public DataTypeAttribute setCollation(String collation) {
        setAttribute("collation", collation);
        return this;
    }
}
