/*
 * Models one composite type in a snapshot: its schema, its name and an ordered list of attributes,
 * all kept as named attributes of the base object.
 */
package com.dradedex.liquibase.ext.appdba.type;

import java.util.ArrayList;
import java.util.List;

import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

/**
 * A PostgreSQL composite type (CREATE TYPE name AS (...)), held in a schema and made of ordered
 * attributes.
 */
public class CompositeType extends AbstractDatabaseObject {

    public CompositeType() {
        // Seeds an empty list, so on a new object getTypeAttributes returns a list to add to
        // instead of null.
        setAttribute("typeAttributes", new ArrayList<DataTypeAttribute>());
    }

    public CompositeType(String catalogName, String schemaName, String name) {
        this();
        // A Schema is always made here, even when both names are null.
        setSchema(new Schema(catalogName, schemaName));
        setName(name);
    }

    @Override
    public DatabaseObject[] getContainingObjects() {
        // Always a one-element array holding the schema, which is null if none was set.
        return new DatabaseObject[]{getSchema()};
    }

    @Override
    public String getName() {
        return getAttribute("name", String.class);
    }

    @Override
    public CompositeType setName(String name) {
        setAttribute("name", name);
        return this;
    }

    @Override
    public Schema getSchema() {
        return getAttribute("schema", Schema.class);
    }

    public CompositeType setSchema(Schema schema) {
        setAttribute("schema", schema);
        return this;
    }

    @SuppressWarnings("unchecked")
    public List<DataTypeAttribute> getTypeAttributes() {
        return getAttribute("typeAttributes", List.class);
    }
}
