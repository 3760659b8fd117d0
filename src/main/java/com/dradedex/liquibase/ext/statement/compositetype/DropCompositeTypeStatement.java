/*
 * Immutable carrier of a composite type drop, with an optional if-exists flag and an onDelete
 * text. No SQL is built here.
 */
package com.dradedex.liquibase.ext.statement.compositetype;

import liquibase.statement.AbstractSqlStatement;

public class DropCompositeTypeStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String name;
    /**
     * Boxed, so null is kept apart from false.
     */
    private final Boolean ifExists;
    /**
     * Stored as an uninterpreted string; any check of its value happens outside this class.
     */
    private final String onDelete;

    public DropCompositeTypeStatement(String catalogName, String schemaName, String name, Boolean ifExists, String onDelete) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.name = name;
        this.ifExists = ifExists;
        this.onDelete = onDelete;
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

    public Boolean getIfExists() {
        return ifExists;
    }

    public String getOnDelete() {
        return onDelete;
    }
}
