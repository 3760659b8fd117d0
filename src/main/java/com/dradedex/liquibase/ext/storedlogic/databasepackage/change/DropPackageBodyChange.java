/*
 * Defines the dropPackageBody changelog change. The catalog, schema and body name are set from the
 * changelog through the setters. generateStatements copies them into a DropPackageBodyStatement,
 * which DropPackageBodyGenerator renders as DROP PACKAGE BODY.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

/**
 * Priority 101 ranks this class above Liquibase's default change priority of 1, so it wins over a
 * default-priority change registered under the same name.
 */
@DatabaseChange(name = "dropPackageBody", description = "Drops a package body", priority = 101, appliesTo = "packageBody")
public class DropPackageBodyChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String packageBodyName;

    /**
     * mustEqualExisting marks the value as one that has to match the catalog of an existing
     * package body. The schema and name below are tied the same way.
     */
    @DatabaseChangeProperty(mustEqualExisting = "packageBody.catalog")
    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    @DatabaseChangeProperty(mustEqualExisting = "packageBody.schema")
    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    @DatabaseChangeProperty(mustEqualExisting = "packageBody", description = "Name of the package body to drop")
    public String getPackageBodyName() {
        return packageBodyName;
    }

    public void setPackageBodyName(String packageBodyName) {
        this.packageBodyName = packageBodyName;
    }

    /**
     * Only the body name is required, by the generator's validate. A null catalog or schema is
     * passed through as it is.
     */
    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[]{new DropPackageBodyStatement(getCatalogName(), getSchemaName(), getPackageBodyName())};
    }

    @Override
    public String getConfirmationMessage() {
        return "Package body " + getPackageBodyName() + " dropped";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.dradedex.net/xml/ns/storedlogic";
    }
}
