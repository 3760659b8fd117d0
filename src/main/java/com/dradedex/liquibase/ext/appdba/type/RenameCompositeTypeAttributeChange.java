/*
 * A changelog change that renames one attribute of a composite type. Its bean setters collect
 * catalog, schema, type name, old and new attribute names and onUpdate, and generateStatements
 * packs them unchanged into one RenameCompositeTypeAttributeStatement. createInverses builds the
 * opposite rename from the same fields, which lets liquibase roll the change back.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.statement.compositetype.RenameCompositeTypeAttributeStatement;

import liquibase.change.AbstractChange;
import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

/**
 * Renames an attribute of a composite type; onUpdate takes CASCADE or RESTRICT.
 */
@DatabaseChange(name = "renameCompositeTypeAttribute",
                description = "Renames an attribute of a composite type", priority = ChangeMetaData.PRIORITY_DEFAULT, appliesTo = "compositeType")
public class RenameCompositeTypeAttributeChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String typeName;
    private String oldAttributeName;
    private String newAttributeName;
    /**
     * Free text passed through unchecked, and copied as-is into the inverse.
     */
    private String onUpdate;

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

    public String getOldAttributeName() {
        return oldAttributeName;
    }

    public void setOldAttributeName(String oldAttributeName) {
        this.oldAttributeName = oldAttributeName;
    }

    public String getNewAttributeName() {
        return newAttributeName;
    }

    public void setNewAttributeName(String newAttributeName) {
        this.newAttributeName = newAttributeName;
    }

    public String getOnUpdate() {
        return onUpdate;
    }

    public void setOnUpdate(String onUpdate) {
        this.onUpdate = onUpdate;
    }

    @Override
    public String getConfirmationMessage() {
        // Built from getters, so any unset name shows as "null".
        return "Attribute " + getOldAttributeName() + " of composite type " + getTypeName() + " renamed to " + getNewAttributeName();
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // The database argument is not consulted; only the stored fields decide the statement.
        return new SqlStatement[]{new RenameCompositeTypeAttributeStatement(getCatalogName(), getSchemaName(), getTypeName(),
                getOldAttributeName(), getNewAttributeName(), getOnUpdate())};
    }

    @Override
    protected Change[] createInverses() {
        // The inverse swaps the two attribute names and keeps everything else. For example, a
        // rename of city to town on type address yields an inverse that renames town back to city
        // on address, in the same catalog and schema.
        RenameCompositeTypeAttributeChange change = new RenameCompositeTypeAttributeChange();
        change.setCatalogName(getCatalogName());
        change.setSchemaName(getSchemaName());
        change.setTypeName(getTypeName());
        change.setOldAttributeName(getNewAttributeName());
        change.setNewAttributeName(getOldAttributeName());
        // The inverse uses the same onUpdate as the forward rename.
        change.setOnUpdate(getOnUpdate());
        return new Change[]{change};
    }

    @Override
    public String getSerializedObjectNamespace() {
        // Same appdba namespace as the other changes of this package.
        return "http://www.dradedex.net/xml/ns/appdba";
    }
}
