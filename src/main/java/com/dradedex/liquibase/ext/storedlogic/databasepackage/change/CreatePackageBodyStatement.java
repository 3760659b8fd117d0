/*
 * Carries a package body's catalog, schema, name, text and end delimiter from the change to
 * CreatePackageBodyGenerator. The fields are final and set only in the constructor. None is
 * checked for null here, because the generator's validate requires the name and the text.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import liquibase.statement.AbstractSqlStatement;

public class CreatePackageBodyStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String packageBodyName;
    private final String packageBodyText;
    private final String endDelimiter;

    public CreatePackageBodyStatement(String catalogName, String schemaName, String packageBodyName, String packageBodyText, String endDelimiter) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.packageBodyName = packageBodyName;
        this.packageBodyText = packageBodyText;
        this.endDelimiter = endDelimiter;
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

    public String getPackageBodyText() {
        return packageBodyText;
    }

    public String getEndDelimiter() {
        return endDelimiter;
    }
}
