/*
 * A changelog change that renames a composite type within one catalog and schema.
 * generateStatements passes the four stored fields unchanged into a single
 * RenameCompositeTypeStatement. createInverses swaps the old and new names, which lets liquibase
 * roll the rename back.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.statement.compositetype.RenameCompositeTypeStatement;

import liquibase.change.AbstractChange;
import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "renameCompositeType",
                description = "Renames a composite type", priority = ChangeMetaData.PRIORITY_DEFAULT, appliesTo = "compositeType")
public class RenameCompositeTypeChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    /**
     * Name the type has before the change runs.
     */
    private String oldTypeName;
    /**
     * Name the type has afterwards; it becomes the old name in the inverse.
     */
    private String newTypeName;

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

    public String getOldTypeName() {
        return oldTypeName;
    }

    public void setOldTypeName(String oldTypeName) {
        this.oldTypeName = oldTypeName;
    }

    public String getNewTypeName() {
        return newTypeName;
    }

    public void setNewTypeName(String newTypeName) {
        this.newTypeName = newTypeName;
    }

    @Override
    public String getConfirmationMessage() {
        return "Composite type " + getOldTypeName() + " renamed to " + getNewTypeName();
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // The database argument is not consulted; one statement is produced whatever the target.
        return new SqlStatement[]{new RenameCompositeTypeStatement(getCatalogName(), getSchemaName(), getOldTypeName(), getNewTypeName())};
    }

    @Override
    protected Change[] createInverses() {
        // Swapping the names undoes the rename. For example, old addr and new address give an
        // inverse with old address and new addr. Catalog and schema are copied so the inverse acts
        // on the same type.
        RenameCompositeTypeChange change = new RenameCompositeTypeChange();
        change.setCatalogName(getCatalogName());
        change.setSchemaName(getSchemaName());
        change.setOldTypeName(getNewTypeName());
        change.setNewTypeName(getOldTypeName());
        return new Change[]{change};
    }

    @Override
    public String getSerializedObjectNamespace() {
        // Same appdba namespace as the other changes of this package.
        return "http://www.dradedex.net/xml/ns/appdba";
    }
}
