/*
 * Changelog change createPackageBody, built on Liquibase's createProcedure change. The procedure
 * name and text accessors are redirected to packageBodyName and packageBodyText. The parent
 * therefore reads the inline text or path, and its delimiter handling, through these fields. It
 * then calls the overridden generateStatements with the resolved text, which becomes one
 * CreatePackageBodyStatement.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.change.core.CreateProcedureChange;
import liquibase.database.Database;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.statement.SqlStatement;

/**
 * Creates an Oracle or DB2 package body. The procedure handling of the parent (inline text or path,
 * delimiters) is reused by mapping its name and text onto packageBodyName and packageBodyText.
 */
@DatabaseChange(name = "createPackageBody", description = "Creates a package body", priority = 101, appliesTo = "packageBody")
public class CreatePackageBodyChange extends CreateProcedureChange {

    private String packageBodyName;
    private String packageBodyText;

    /**
     * isChangeProperty false hides the inherited procedureName from the change's metadata, so only
     * packageBodyName is exposed. Reads still return the package body name.
     */
    @Override
    @DatabaseChangeProperty(isChangeProperty = false)
    public String getProcedureName() {
        return getPackageBodyName();
    }

    /**
     * Writes go through to packageBodyName, so code that sets the procedure name sets the package
     * body name.
     */
    @Override
    public void setProcedureName(String procedureName) {
        setPackageBodyName(procedureName);
    }

    /**
     * Hides the inherited procedureText the same way; the parent still reads the package body text
     * through this getter.
     */
    @Override
    @DatabaseChangeProperty(isChangeProperty = false)
    public String getProcedureText() {
        return getPackageBodyText();
    }

    @Override
    public void setProcedureText(String procedureText) {
        setPackageBodyText(procedureText);
    }

    @DatabaseChangeProperty(description = "Name of the package body")
    public String getPackageBodyName() {
        return packageBodyName;
    }

    public void setPackageBodyName(String packageBodyName) {
        this.packageBodyName = packageBodyName;
    }

    @DatabaseChangeProperty(serializationType = LiquibaseSerializable.SerializationType.DIRECT_VALUE, description = "The SQL creating the package body; or give path")
    public String getPackageBodyText() {
        return packageBodyText;
    }

    public void setPackageBodyText(String packageBodyText) {
        this.packageBodyText = packageBodyText;
    }

    @Override
    public String getConfirmationMessage() {
        return "Package body " + getPackageBodyName() + " created";
    }

    /**
     * logicText is the text the parent resolved from packageBodyText or from the path. The
     * statement combines it with this change's catalog, schema, package body name and end
     * delimiter.
     */
    @Override
    protected SqlStatement[] generateStatements(String logicText, String endDelimiter, Database database) {
        return new SqlStatement[]{new CreatePackageBodyStatement(getCatalogName(), getSchemaName(), getPackageBodyName(), logicText, endDelimiter)};
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.dradedex.net/xml/ns/storedlogic";
    }
}
