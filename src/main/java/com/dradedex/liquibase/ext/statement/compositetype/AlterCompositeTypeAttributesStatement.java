/*
 * Immutable carrier of one composite type's attribute changes: the type's catalog, schema and
 * name, plus separate add, alter and drop lists. It holds no logic; a generator reads it through
 * the getters.
 */
package com.dradedex.liquibase.ext.statement.compositetype;

import com.dradedex.liquibase.ext.appdba.type.dto.AddDataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.AlterDataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.DropDataTypeAttribute;

import java.util.List;

import liquibase.statement.AbstractSqlStatement;

public class AlterCompositeTypeAttributesStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String name;
    /**
     * The three lists are stored as passed, without a copy or a null check. A later change to a
     * caller's list shows through the getters, and a null list stays null.
     */
    private final List<AddDataTypeAttribute> addAttributes;
    private final List<AlterDataTypeAttribute> alterAttributes;
    private final List<DropDataTypeAttribute> dropAttributes;

    /**
     * Each kind of change has its own list, so one statement can carry adds, alters and drops
     * together.
     */
    public AlterCompositeTypeAttributesStatement(String catalogName, String schemaName, String name,
                                                 List<AddDataTypeAttribute> addAttributes,
                                                 List<AlterDataTypeAttribute> alterAttributes,
                                                 List<DropDataTypeAttribute> dropAttributes) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.name = name;
        this.addAttributes = addAttributes;
        this.alterAttributes = alterAttributes;
        this.dropAttributes = dropAttributes;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getName() {
        return name;
    }

    public List<AddDataTypeAttribute> getAddAttributes() {
        return addAttributes;
    }

    public List<AlterDataTypeAttribute> getAlterAttributes() {
        return alterAttributes;
    }

    public List<DropDataTypeAttribute> getDropAttributes() {
        return dropAttributes;
    }
}
