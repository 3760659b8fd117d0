/*
 * Immutable carrier for renaming a composite type. A single catalog and schema apply to both the
 * old and the new name, so the statement never moves the type to another schema.
 */
package com.dradedex.liquibase.ext.statement.compositetype;

import liquibase.statement.AbstractSqlStatement;

public class RenameCompositeTypeStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String oldTypeName;
    private final String newTypeName;

    public RenameCompositeTypeStatement(String catalogName, String schemaName, String oldTypeName, String newTypeName) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.oldTypeName = oldTypeName;
        this.newTypeName = newTypeName;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getOldTypeName() {
        return oldTypeName;
    }

    public String getNewTypeName() {
        return newTypeName;
    }
}
