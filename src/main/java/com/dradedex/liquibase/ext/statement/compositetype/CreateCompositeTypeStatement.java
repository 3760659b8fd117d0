/*
 * Immutable carrier of a composite type to create: its catalog, schema, name and ordered attribute
 * list. It holds no logic of its own.
 */
package com.dradedex.liquibase.ext.statement.compositetype;

import com.dradedex.liquibase.ext.appdba.type.DataTypeAttribute;

import java.util.List;

import liquibase.statement.AbstractSqlStatement;

public class CreateCompositeTypeStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String name;
    /**
     * Stored as passed, without a copy, so the caller's later changes to the list show through
     * getTypeAttributes.
     */
    private final List<DataTypeAttribute> typeAttributes;

    public CreateCompositeTypeStatement(String catalogName, String schemaName, String name, List<DataTypeAttribute> typeAttributes) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.name = name;
        this.typeAttributes = typeAttributes;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getName() {
        return name;
    }

    public List<DataTypeAttribute> getTypeAttributes() {
        return typeAttributes;
    }
}
