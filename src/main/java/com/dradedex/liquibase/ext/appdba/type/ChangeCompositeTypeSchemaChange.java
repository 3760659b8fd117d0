/*
 * Holds a change that moves a composite type from one schema to another and turns it into one
 * ChangeCompositeTypeSchemaStatement. It keeps both the old and the new schema, which lets
 * createInverses build the rollback by swapping them.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.statement.compositetype.ChangeCompositeTypeSchemaStatement;

import liquibase.change.AbstractChange;
import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "changeCompositeTypeSchema",
                description = "Moves a composite type to another schema", priority = ChangeMetaData.PRIORITY_DEFAULT, appliesTo = "compositeType")
public class ChangeCompositeTypeSchemaChange extends AbstractChange {

    private String catalogName;
    private String typeName;
    /**
     * The schema the type is in before the move. The forward statement receives it, and the
     * inverse uses it as its target.
     */
    private String oldSchemaName;
    private String newSchemaName;

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getOldSchemaName() {
        return oldSchemaName;
    }

    public void setOldSchemaName(String oldSchemaName) {
        this.oldSchemaName = oldSchemaName;
    }

    public String getNewSchemaName() {
        return newSchemaName;
    }

    public void setNewSchemaName(String newSchemaName) {
        this.newSchemaName = newSchemaName;
    }

    @Override
    public String getConfirmationMessage() {
        return "Composite type " + getTypeName() + " moved to schema " + getNewSchemaName();
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[]{new ChangeCompositeTypeSchemaStatement(getCatalogName(), getTypeName(), getOldSchemaName(), getNewSchemaName())};
    }

    @Override
    protected Change[] createInverses() {
        // Swaps the two schemas while keeping the catalog and type name: a move from public to
        // sales rolls back as a move from sales to public. If oldSchemaName was never set, the
        // inverse's new schema is null.
        ChangeCompositeTypeSchemaChange change = new ChangeCompositeTypeSchemaChange();
        change.setCatalogName(getCatalogName());
        change.setTypeName(getTypeName());
        change.setOldSchemaName(getNewSchemaName());
        change.setNewSchemaName(getOldSchemaName());
        return new Change[]{change};
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.dradedex.net/xml/ns/appdba";
    }
}
