/*
 * Static helpers that work on Liquibase database objects. The class is never instantiated.
 */
package com.dradedex.liquibase.ext.util;

import java.util.ArrayList;
import java.util.List;

import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import liquibase.util.StringUtil;

/**
 * Helpers for database objects.
 */
public class DatabaseObjectUtils {

    private DatabaseObjectUtils() {
    }

    /**
     * @return the object's name preceded by its catalog and schema names where known, joined with dots
     */
    public static String buildFullyQualifiedName(DatabaseObject databaseObject) {
        List<String> parts = new ArrayList<>();
        Schema schema = databaseObject.getSchema();
        // A Schema or Catalog gets only its own name, with no prefix. Any other object with no
        // schema also gets just its bare name.
        if (schema != null && !(databaseObject instanceof Schema) && !(databaseObject instanceof Catalog)) {
            // The catalog is skipped when it matches the schema name. For example, catalog db,
            // schema dbo and table T give "db.dbo.T", but catalog PUBLIC with schema PUBLIC gives
            // "PUBLIC.T".
            if (StringUtil.isNotEmpty(schema.getCatalogName()) && !schema.getCatalogName().equals(schema.getName())) {
                parts.add(schema.getCatalogName());
            }
            if (StringUtil.isNotEmpty(schema.getName())) {
                parts.add(schema.getName());
            }
        }
        parts.add(databaseObject.getName());
        return StringUtil.join(parts, ".");
    }
}
