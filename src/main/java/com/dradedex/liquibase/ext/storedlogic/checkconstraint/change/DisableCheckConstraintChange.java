/*
 * Changelog change disableCheckConstraint. It names a check constraint by catalog, schema, table
 * and constraint name, and produces one DisableCheckConstraintStatement with those values copied
 * unchanged. Catalog and schema may stay null, while table and constraint name are checked by the
 * generator's validate.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint.change;

import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "disableCheckConstraint", description = "Disables a check constraint", priority = 101, appliesTo = "checkConstraint")
public class DisableCheckConstraintChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String tableName;
    private String constraintName;

    /**
     * The mustEqualExisting path links this property to the catalog of the constraint's table when
     * the change is matched against a snapshot object.
     */
    @DatabaseChangeProperty(mustEqualExisting = "checkConstraint.table.catalog")
    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    @DatabaseChangeProperty(mustEqualExisting = "checkConstraint.table.schema")
    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    @DatabaseChangeProperty(mustEqualExisting = "checkConstraint.table", description = "Table of the constraint")
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @DatabaseChangeProperty(mustEqualExisting = "checkConstraint", description = "Name of the check constraint")
    public String getConstraintName() {
        return constraintName;
    }

    public void setConstraintName(String constraintName) {
        this.constraintName = constraintName;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // There are no flags or body; the statement only addresses the constraint. The
        // per-database wording is left to DisableCheckConstraintGenerator, which has no PostgreSQL
        // form.
        return new SqlStatement[]{new DisableCheckConstraintStatement(getCatalogName(), getSchemaName(), getTableName(), getConstraintName())};
    }

    @Override
    public String getConfirmationMessage() {
        return "Check constraint " + getConstraintName() + " disabled on " + getTableName();
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.dradedex.net/xml/ns/storedlogic";
    }
}
