/*
 * Immutable holder of the names addressing the check constraint to drop, passed from
 * DropCheckConstraintChange to DropCheckConstraintGenerator. Nulls are allowed here; the
 * generator's validate requires table and constraint name.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint.change;

import liquibase.statement.AbstractSqlStatement;

public class DropCheckConstraintStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String tableName;
    private final String constraintName;


    public DropCheckConstraintStatement(String catalogName, String schemaName, String tableName, String constraintName) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.constraintName = constraintName;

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

}
