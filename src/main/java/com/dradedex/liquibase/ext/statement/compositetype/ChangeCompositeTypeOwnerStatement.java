/*
 * Immutable carrier naming a composite type by catalog, schema and type name, and the role that
 * should own it. No SQL is built here.
 */
package com.dradedex.liquibase.ext.statement.compositetype;

import liquibase.statement.AbstractSqlStatement;

public class ChangeCompositeTypeOwnerStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String typeName;
    /**
     * Stored as given, with no null or blank check.
     */
    private final String newOwner;

    public ChangeCompositeTypeOwnerStatement(String catalogName, String schemaName, String typeName, String newOwner) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.typeName = typeName;
        this.newOwner = newOwner;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getNewOwner() {
        return newOwner;
    }
}
