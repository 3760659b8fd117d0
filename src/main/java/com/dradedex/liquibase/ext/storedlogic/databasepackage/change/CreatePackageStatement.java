/*
 * Carries a package specification's catalog, schema, name, text and end delimiter from
 * CreatePackageChange to CreatePackageGenerator. The fields are final, set only in the
 * constructor, and not checked for null here; the generator's validate requires the name and the
 * text.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import liquibase.statement.AbstractSqlStatement;

public class CreatePackageStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String packageName;
    private final String packageText;
    private final String endDelimiter;

    public CreatePackageStatement(String catalogName, String schemaName, String packageName, String packageText, String endDelimiter) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.packageName = packageName;
        this.packageText = packageText;
        this.endDelimiter = endDelimiter;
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

    public String getPackageText() {
        return packageText;
    }

    public String getEndDelimiter() {
        return endDelimiter;
    }
}
