/*
 * Immutable carrier for renaming one attribute of a composite type, named by catalog, schema and
 * type. It has six string fields, all stored as given with no validation, and builds no SQL.
 */
package com.dradedex.liquibase.ext.statement.compositetype;

import liquibase.statement.AbstractSqlStatement;

public class RenameCompositeTypeAttributeStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String typeName;
    private final String oldAttributeName;
    private final String newAttributeName;
    /**
     * Kept as a free-form string. Nothing here restricts its values, so whatever reads it decides
     * what each value means.
     */
    private final String onUpdate;

    public RenameCompositeTypeAttributeStatement(String catalogName, String schemaName, String typeName, String oldAttributeName, String newAttributeName, String onUpdate) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.typeName = typeName;
        this.oldAttributeName = oldAttributeName;
        this.newAttributeName = newAttributeName;
        this.onUpdate = onUpdate;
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

    public String getOldAttributeName() {
        return oldAttributeName;
    }

    public String getNewAttributeName() {
        return newAttributeName;
    }

    public String getOnUpdate() {
        return onUpdate;
    }
}
