package com.dradedex.liquibase.ext.diff;

import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

import lombok.Getter;

/**
 * A missing, unexpected or changed object of a diff, named by the object's type (e.g. "table").
 * The values are read from the object when this is made.
 */
@Getter
public class FormattedDiffObject {
    private final String serializedObjectName;
    private final String name;
    private final String type;
    private final String relationName;
    private final String schemaName;
    private final String catalogName;
    private final String tablespace;

    public FormattedDiffObject(DatabaseObject databaseObject, String type) {
        this.serializedObjectName = databaseObject.getObjectTypeName();
        this.name = databaseObject.getName();
        this.type = type;
        Object relation = databaseObject.getAttribute("relation", Object.class);
        if (relation == null) {
            relation = databaseObject.getAttribute("table", Object.class);
        }
        this.relationName = relation instanceof DatabaseObject ? ((DatabaseObject) relation).getName() : null;
        Schema schema = databaseObject.getSchema();
        this.schemaName = schema == null ? null : schema.getName();
        this.catalogName = schema == null ? null : schema.getCatalogName();
        this.tablespace = databaseObject.getAttribute("tablespace", String.class);
    }
}
