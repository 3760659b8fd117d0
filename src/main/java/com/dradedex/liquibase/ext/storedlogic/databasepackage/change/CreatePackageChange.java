/*
 * Defines the createPackage changelog change on top of CreateProcedureChange. The parent's
 * procedure name and text accessors are redirected to packageName and packageText, so the parent's
 * loading of inline text or a path, and its delimiter handling, work on the package fields. The
 * parent then calls generateStatements with the resolved text and delimiter. That method wraps
 * them in a CreatePackageStatement for CreatePackageGenerator.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.change.core.CreateProcedureChange;
import liquibase.database.Database;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.statement.SqlStatement;

/**
 * Creates an Oracle or DB2 package specification. The procedure handling of the parent (inline text or path,
 * delimiters) is reused by mapping its name and text onto packageName and packageText.
 */
@DatabaseChange(name = "createPackage", description = "Creates a package specification", priority = 101, appliesTo = "package")
public class CreatePackageChange extends CreateProcedureChange {

    private String packageName;
    private String packageText;

    /**
     * Marked as not a change property, so change metadata and serialization show packageName
     * instead of procedureName. Parent code that calls this still gets the package name.
     */
    @Override
    @DatabaseChangeProperty(isChangeProperty = false)
    public String getProcedureName() {
        return getPackageName();
    }

    @Override
    public void setProcedureName(String procedureName) {
        setPackageName(procedureName);
    }

    /**
     * Hidden from the change metadata in the same way. The parent reads the package text through
     * this getter.
     */
    @Override
    @DatabaseChangeProperty(isChangeProperty = false)
    public String getProcedureText() {
        return getPackageText();
    }

    @Override
    public void setProcedureText(String procedureText) {
        setPackageText(procedureText);
    }

    @DatabaseChangeProperty(description = "Name of the package specification")
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * DIRECT_VALUE writes the text as the element's own content rather than as an attribute.
     */
    @DatabaseChangeProperty(serializationType = LiquibaseSerializable.SerializationType.DIRECT_VALUE, description = "The SQL creating the package specification; or give path")
    public String getPackageText() {
        return packageText;
    }

    public void setPackageText(String packageText) {
        this.packageText = packageText;
    }

    @Override
    public String getConfirmationMessage() {
        return "Package " + getPackageName() + " created";
    }

    @Override
    protected SqlStatement[] generateStatements(String logicText, String endDelimiter, Database database) {
        return new SqlStatement[]{new CreatePackageStatement(getCatalogName(), getSchemaName(), getPackageName(), logicText, endDelimiter)};
    }

    /**
     * Puts the serialized element in the extension's own namespace rather than the standard
     * changelog namespace.
     */
    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.dradedex.net/xml/ns/storedlogic";
    }
}
