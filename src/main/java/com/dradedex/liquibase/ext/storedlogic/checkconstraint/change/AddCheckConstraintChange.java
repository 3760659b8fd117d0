/*
 * Changelog change addCheckConstraint. It holds table, constraint name, condition and two optional
 * flags as bean properties, and turns them into one AddCheckConstraintStatement. Null flags are
 * resolved when the statement is built, so a changelog that omits both adds an enabled, validating
 * constraint. The mustEqualExisting paths tie each name to the checkConstraint object and its
 * table when the change is matched against a snapshot.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint.change;

import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.database.Database;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "addCheckConstraint", description = "Adds a check constraint", priority = 101, appliesTo = "checkConstraint")
public class AddCheckConstraintChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String tableName;
    private String constraintName;
    /**
     * Condition placed verbatim inside CHECK (...) by the generator; it is not escaped or parsed.
     */
    private String constraintBody;
    /**
     * Null counts as not disabled; only an explicit TRUE creates the constraint disabled.
     */
    private Boolean disabled;
    /**
     * Null counts as validate; only an explicit FALSE leaves existing rows unchecked.
     */
    private Boolean validate;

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

    /**
     * DIRECT_VALUE writes the condition as the element's text rather than as an attribute.
     */
    @DatabaseChangeProperty(serializationType = LiquibaseSerializable.SerializationType.DIRECT_VALUE, description = "The condition of the check constraint")
    public String getConstraintBody() {
        return constraintBody;
    }

    public void setConstraintBody(String constraintBody) {
        this.constraintBody = constraintBody;
    }

    @DatabaseChangeProperty(description = "Create the constraint disabled (Oracle, SQL Server, DB2)")
    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    @DatabaseChangeProperty(description = "false: existing rows are not checked (NOVALIDATE, WITH NOCHECK, NOT VALID)")
    public Boolean getValidate() {
        return validate;
    }

    public void setValidate(Boolean validate) {
        this.validate = validate;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // For example, disabled=null and validate=null give disabled false and validate true.
        // Setting validate=FALSE gives validate false.
        return new SqlStatement[]{new AddCheckConstraintStatement(getCatalogName(), getSchemaName(), getTableName(), getConstraintName(), getConstraintBody(), Boolean.TRUE.equals(getDisabled()), !Boolean.FALSE.equals(getValidate()))};
    }

    @Override
    public String getConfirmationMessage() {
        return "Check constraint " + getConstraintName() + " added on " + getTableName();
    }

    @Override
    public String getSerializedObjectNamespace() {
        // Namespace under which this change is serialized in XML changelogs; it matches the other
        // changes in this package.
        return "http://www.dradedex.net/xml/ns/storedlogic";
    }
}
