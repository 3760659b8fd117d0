/*
 * Holds a changelog change that gives a composite type a new owner. It becomes a single
 * ChangeCompositeTypeOwnerStatement built from the type's catalog, schema and name and the new
 * owner.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.statement.compositetype.ChangeCompositeTypeOwnerStatement;

import liquibase.change.AbstractChange;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

/**
 * Registered as changeCompositeTypeOwner for composite types; the name in the annotation is the
 * element name used in changelogs.
 */
@DatabaseChange(name = "changeCompositeTypeOwner",
                description = "Changes the owner of a composite type", priority = ChangeMetaData.PRIORITY_DEFAULT, appliesTo = "compositeType")
public class ChangeCompositeTypeOwnerChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String typeName;
    /**
     * The role that will own the type, passed on as given with no check here.
     */
    private String newOwner;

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

    public String getNewOwner() {
        return newOwner;
    }

    public void setNewOwner(String newOwner) {
        this.newOwner = newOwner;
    }

    @Override
    public String getConfirmationMessage() {
        // For example, type address and owner app_owner give "Owner of composite type address
        // changed to app_owner".
        return "Owner of composite type " + getTypeName() + " changed to " + getNewOwner();
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[]{new ChangeCompositeTypeOwnerStatement(getCatalogName(), getSchemaName(), getTypeName(), getNewOwner())};
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.dradedex.net/xml/ns/appdba";
    }
}
