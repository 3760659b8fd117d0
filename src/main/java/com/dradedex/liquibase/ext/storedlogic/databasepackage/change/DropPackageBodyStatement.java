/*
 * Immutable carrier of the catalog, schema and package body name that DropPackageBodyChange passes
 * to DropPackageBodyGenerator. Any field may be null here, but the generator requires the name.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import liquibase.statement.AbstractSqlStatement;

public class DropPackageBodyStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String packageBodyName;

    public DropPackageBodyStatement(String catalogName, String schemaName, String packageBodyName) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.packageBodyName = packageBodyName;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getPackageBodyName() {
        return packageBodyName;
    }
}
