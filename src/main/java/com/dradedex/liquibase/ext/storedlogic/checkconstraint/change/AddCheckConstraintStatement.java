/*
 * Immutable carrier of one check constraint addition, built by AddCheckConstraintChange and read
 * by AddCheckConstraintGenerator. The flags are already resolved to primitives, so the generator
 * never sees null for them.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint.change;

import liquibase.statement.AbstractSqlStatement;

public class AddCheckConstraintStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String tableName;
    private final String constraintName;
    private final String constraintBody;
    /**
     * True only when the change set disabled to TRUE.
     */
    private final boolean disabled;
    /**
     * False only when the change set validate to FALSE.
     */
    private final boolean validate;

    public AddCheckConstraintStatement(String catalogName, String schemaName, String tableName, String constraintName, String constraintBody, boolean disabled, boolean validate) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.constraintName = constraintName;
        this.constraintBody = constraintBody;
        this.disabled = disabled;
        this.validate = validate;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getConstraintName() {
        return constraintName;
    }

    public String getConstraintBody() {
        return constraintBody;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isValidate() {
        return validate;
    }
}
