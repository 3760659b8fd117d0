/*
 * Defines the dropPackage changelog change. The catalog, schema and package name are set through
 * the setters. generateStatements copies them into a DropPackageStatement, which
 * DropPackageGenerator renders as DROP PACKAGE.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

/**
 * Priority 101 ranks this class above Liquibase's default change priority of 1 for the dropPackage
 * name.
 */
@DatabaseChange(name = "dropPackage", description = "Drops a package", priority = 101, appliesTo = "package")
public class DropPackageChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String packageName;

    @DatabaseChangeProperty(mustEqualExisting = "package.catalog")
    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    @DatabaseChangeProperty(mustEqualExisting = "package.schema")
    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    /**
     * Ties the name to an existing package. Catalog and schema are tied likewise through
     * package.catalog and package.schema.
     */
    @DatabaseChangeProperty(mustEqualExisting = "package", description = "Name of the package to drop")
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Each call builds a new statement from the current property values, so setters called
     * afterwards do not affect statements already generated.
     */
    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[]{new DropPackageStatement(getCatalogName(), getSchemaName(), getPackageName())};
    }

    @Override
    public String getConfirmationMessage() {
        return "Package " + getPackageName() + " dropped";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.dradedex.net/xml/ns/storedlogic";
    }
}
