/*
 * Defines a Liquibase change that creates a stored function by reusing the stored-procedure change
 * and mapping its procedure name and text onto a function name and body. Validation checks three
 * things in order: that the database is supported, that a PRO-tier license is present, and
 * whatever the parent validation requires. Statement generation wraps the name, the logic text and
 * the end delimiter into one CreateFunctionStatement that carries the replace flag. The checksum
 * depends on the checksum version in the current Scope.
 */
package com.dradedex.liquibase.ext.storedlogic.function.change;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;
import com.dradedex.liquibase.ext.util.RefactoringUtils;

import liquibase.ChecksumVersion;
import liquibase.Scope;
import liquibase.change.CheckSum;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.change.core.CreateProcedureChange;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.core.SnowflakeDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.license.pro.LicenseTier;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createFunction", description = "Creates a stored function",
    priority = 101, appliesTo = "function")
public class CreateFunctionChange extends CreateProcedureChange {

    private String functionName;
    private String functionBody;
    /**
     * When true and the scope's checksum version is V8 or lower, null instead of the body is
     * pushed into the parent's procedure text before hashing, so the body does not affect that
     * checksum; it is only set through the setter below.
     */
    private boolean useChecksumV8ForLiquibase421x = false;

    @Override
    public boolean supports(Database database) {
        // Uses instanceof, so subclasses of these database types are accepted as well.
        return (database instanceof OracleDatabase) || (database instanceof MSSQLDatabase)
                   || (database instanceof MySQLDatabase)
                   || (database instanceof AbstractDb2Database)
                   || (database instanceof PostgresDatabase)
                   || (database instanceof SnowflakeDatabase);
    }

    @Override
    public ValidationErrors validate(Database database) {
        // Unsupported databases return here, so neither the license check nor the parent
        // validation runs for them.
        if (!supports(database)) {
            return RefactoringUtils.createValidationErrors(database, this);
        }
        // License errors short-circuit, so the parent validation only runs once a valid PRO
        // license is present.
        ValidationErrors validationErrors = LicenseValidationChange.checkForValidLicense(LicenseTier.PRO, this);
        if (validationErrors.hasErrors()) {
            return validationErrors;
        }

        return super.validate(database);
    }

    /**
     * The parent's procedureName is redirected to functionName, so both names read and write one
     * field; isChangeProperty=false keeps it from showing as a separate property.
     */
    @Override
    @DatabaseChangeProperty(isChangeProperty = false)
    public String getProcedureName() {
        return getFunctionName();
    }

    @Override
    public void setProcedureName(String procedureName) {
        setFunctionName(procedureName);
    }

    /**
     * Procedure text maps to functionBody the same way, so any parent code that sets or reads the
     * text works on the function body.
     */
    @Override
    @DatabaseChangeProperty(isChangeProperty = false)
    public String getProcedureText() {
        return getFunctionBody();
    }

    @Override
    public void setProcedureText(String procedureText) {
        setFunctionBody(procedureText);
    }

    @DatabaseChangeProperty(mustEqualExisting = "function", description = "Name of the function to create")
    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    @DatabaseChangeProperty(serializationType = LiquibaseSerializable.SerializationType.DIRECT_VALUE, description =
        "The SQL creating the function body. You need to define either "
            + "this attribute or 'path'. functionBody is not supported in the XML format; however, you can "
            + "specify the function body SQL inline within the createFunction definition.")
    public String getFunctionBody() {
        return functionBody;
    }

    public void setFunctionBody(String functionBody) {
        this.functionBody = functionBody;
    }

    @Override
    public String getConfirmationMessage() {
        return "Function " + getFunctionName() + " created";
    }

    /**
     * The parent supplies logicText and endDelimiter; getFunctionName returns the same value as
     * getProcedureName.
     */
    @Override
    protected SqlStatement[] generateStatements(String logicText, String endDelimiter, Database database) {
        CreateFunctionStatement statement = new CreateFunctionStatement(getCatalogName(), getSchemaName(), getFunctionName(), logicText, endDelimiter);
        statement.setReplaceIfExists(getReplaceIfExists());
        return new SqlStatement[]{statement};
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }

    @Override
    public CheckSum generateCheckSum() {
        // At V8 or lower, super.setProcedureText writes the parent's own state without going
        // through the override above, so functionBody itself is left unchanged. Each call rewrites
        // that parent state before the parent checksum is taken.
        if (Scope.getCurrentScope().getChecksumVersion().lowerOrEqualThan(ChecksumVersion.V8)) {
            super.setProcedureText(useChecksumV8ForLiquibase421x ? null : getFunctionBody());

            return super.generateCheckSum();
        } else {
            // Newer checksum versions hash functionBody directly, and
            // useChecksumV8ForLiquibase421x has no effect on them.
            return super.generateCheckSumLatest(functionBody);
        }
    }

    public void setUseChecksumV8ForLiquibase421x(boolean useChecksumV8ForLiquibase421x) {
        this.useChecksumV8ForLiquibase421x = useChecksumV8ForLiquibase421x;
    }
}
