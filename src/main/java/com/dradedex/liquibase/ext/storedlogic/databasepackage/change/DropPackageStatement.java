/*
 * Immutable carrier of the catalog, schema and package name passed from DropPackageChange to
 * DropPackageGenerator. Only the name is required, by the generator.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import liquibase.statement.AbstractSqlStatement;

public class DropPackageStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String packageName;

    public DropPackageStatement(String catalogName, String schemaName, String packageName) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.packageName = packageName;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getPackageName() {
        return packageName;
    }
}
