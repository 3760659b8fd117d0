/*
 * Describes one changelog change that edits the attributes of a composite type and turns it into a
 * single AlterCompositeTypeAttributesStatement. The three lists come from the add, alter and drop
 * nested elements. They are handed over together with the type's catalog, schema and name, so one
 * statement carries every edit.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.appdba.type.dto.AddDataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.AlterDataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.DropDataTypeAttribute;
import com.dradedex.liquibase.ext.statement.compositetype.AlterCompositeTypeAttributesStatement;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.AbstractChange;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

/**
 * Adds, alters and drops attributes of a composite type in one ALTER TYPE statement.
 */
@DatabaseChange(name = "alterCompositeTypeAttributes",
                description = "Adds, alters and drops attributes of a composite type", priority = ChangeMetaData.PRIORITY_DEFAULT, appliesTo = "compositeType")
public class AlterCompositeTypeAttributesChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String typeName;
    /**
     * Each list starts empty, so a change with no elements of one kind passes an empty list rather
     * than null. A setter can still replace a list with null.
     */
    private List<AddDataTypeAttribute> addAttributes = new ArrayList<>();
    private List<AlterDataTypeAttribute> alterAttributes = new ArrayList<>();
    private List<DropDataTypeAttribute> dropAttributes = new ArrayList<>();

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

    public List<AddDataTypeAttribute> getAddAttributes() {
        return addAttributes;
    }

    public void setAddAttributes(List<AddDataTypeAttribute> addAttributes) {
        this.addAttributes = addAttributes;
    }

    public List<AlterDataTypeAttribute> getAlterAttributes() {
        return alterAttributes;
    }

    public void setAlterAttributes(List<AlterDataTypeAttribute> alterAttributes) {
        this.alterAttributes = alterAttributes;
    }

    public List<DropDataTypeAttribute> getDropAttributes() {
        return dropAttributes;
    }

    public void setDropAttributes(List<DropDataTypeAttribute> dropAttributes) {
        this.dropAttributes = dropAttributes;
    }

    @Override
    public String getConfirmationMessage() {
        // The message names only the type, not its schema.
        return "Attributes of composite type " + getTypeName() + " altered";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // Always exactly one statement, whatever the list sizes; it is built even when all three
        // lists are empty.
        return new SqlStatement[]{new AlterCompositeTypeAttributesStatement(getCatalogName(), getSchemaName(), getTypeName(),
                getAddAttributes(), getAlterAttributes(), getDropAttributes())};
    }

    @Override
    public String getSerializedObjectNamespace() {
        // The change is written under the extension's own XML namespace rather than the core
        // Liquibase one.
        return "http://www.dradedex.net/xml/ns/appdba";
    }
}
