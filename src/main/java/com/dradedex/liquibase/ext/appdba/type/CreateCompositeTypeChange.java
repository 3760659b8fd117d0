/*
 * Holds a changelog change that creates a composite type and turns it into one
 * CreateCompositeTypeStatement with the type's catalog, schema, name and attributes. Its inverse
 * is a dropCompositeType change for the same catalog, schema and name. Rollback therefore needs no
 * hand-written step.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.statement.compositetype.CreateCompositeTypeStatement;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.AbstractChange;
import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

/**
 * Creates a PostgreSQL composite type from its dataTypeAttribute elements.
 */
@DatabaseChange(name = "createCompositeType",
                description = "Creates a composite type", priority = ChangeMetaData.PRIORITY_DEFAULT, appliesTo = "compositeType")
public class CreateCompositeTypeChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String typeName;
    /**
     * Starts empty, so a change with no attribute elements passes an empty list. Attributes keep
     * the order in which they were added.
     */
    private List<DataTypeAttribute> typeAttributes = new ArrayList<>();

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

    public List<DataTypeAttribute> getTypeAttributes() {
        return typeAttributes;
    }

    public void setTypeAttributes(List<DataTypeAttribute> typeAttributes) {
        this.typeAttributes = typeAttributes;
    }

    @Override
    public String getConfirmationMessage() {
        return "Composite type " + getTypeName() + " created";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[]{new CreateCompositeTypeStatement(getCatalogName(), getSchemaName(), getTypeName(), getTypeAttributes())};
    }

    @Override
    protected Change[] createInverses() {
        // The drop needs only the type's location and name, so the attribute list is not carried
        // over.
        DropCompositeTypeChange change = new DropCompositeTypeChange();
        change.setCatalogName(getCatalogName());
        change.setSchemaName(getSchemaName());
        change.setTypeName(getTypeName());
        return new Change[]{change};
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.dradedex.net/xml/ns/appdba";
    }
}
