/*
 * Immutable carrier for moving a composite type from oldSchemaName to newSchemaName within one
 * catalog. No SQL is built here.
 */
package com.dradedex.liquibase.ext.statement.compositetype;

import liquibase.statement.AbstractSqlStatement;

public class ChangeCompositeTypeSchemaStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String typeName;
    private final String oldSchemaName;
    private final String newSchemaName;

    /**
     * Unlike the other composite-type statements, the type name comes before the schema arguments,
     * so check the argument order at call sites.
     */
    public ChangeCompositeTypeSchemaStatement(String catalogName, String typeName, String oldSchemaName, String newSchemaName) {
        this.catalogName = catalogName;
        this.typeName = typeName;
        this.oldSchemaName = oldSchemaName;
        this.newSchemaName = newSchemaName;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getOldSchemaName() {
        return oldSchemaName;
    }

    public String getNewSchemaName() {
        return newSchemaName;
    }
}
