/*
 * A changelog change whose bean setters collect catalog, schema, type name, an ifExists flag and
 * the onDelete text. When liquibase asks for statements, these values go unchanged into a single
 * DropCompositeTypeStatement, which carries them to SQL generation. Unlike the rename changes in
 * this package, it defines no inverse.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.statement.compositetype.DropCompositeTypeStatement;

import liquibase.change.AbstractChange;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

/**
 * Drops a composite type; onDelete takes CASCADE or RESTRICT.
 */
@DatabaseChange(name = "dropCompositeType",
                description = "Drops a composite type", priority = ChangeMetaData.PRIORITY_DEFAULT, appliesTo = "compositeType")
public class DropCompositeTypeChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String typeName;
    /**
     * Boxed, so an unset flag reaches the statement as null rather than false.
     */
    private Boolean ifExists;
    /**
     * Free text passed on unchecked; the values this change expects are CASCADE or RESTRICT.
     */
    private String onDelete;

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public Boolean getIfExists() {
        return ifExists;
    }

    public void setIfExists(Boolean ifExists) {
        this.ifExists = ifExists;
    }

    public String getOnDelete() {
        return onDelete;
    }

    public void setOnDelete(String onDelete) {
        this.onDelete = onDelete;
    }

    @Override
    public String getConfirmationMessage() {
        // Only the type name appears, so an unset name prints as "null".
        return "Composite type " + getTypeName() + " dropped";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // The database argument is not consulted; every database gets the same single statement.
        return new SqlStatement[]{new DropCompositeTypeStatement(getCatalogName(), getSchemaName(), getTypeName(), getIfExists(), getOnDelete())};
    }

    @Override
    public String getSerializedObjectNamespace() {
        // Ties the change to the appdba XML namespace used by the other changes and elements of
        // this package.
        return "http://www.dradedex.net/xml/ns/appdba";
    }
}
