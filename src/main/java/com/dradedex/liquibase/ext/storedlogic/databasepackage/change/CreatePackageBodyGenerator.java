/*
 * Turns a CreatePackageBodyStatement into one unparsed SQL statement for Oracle or DB2. validate
 * rejects the statement when the body name or text is null. generateSql then strips the trailing
 * delimiter from the text, puts the schema before the name, and returns the text with the
 * delimiter for that database.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import liquibase.database.Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.sqlgenerator.core.CreateProcedureGenerator;

/**
 * The package body text as given, without its trailing delimiter, with the schema put before the name
 * after BODY when the change names one. Oracle ends it with a "/" line.
 */
public class CreatePackageBodyGenerator extends AbstractSqlGenerator<CreatePackageBodyStatement> {

    @Override
    public boolean supports(CreatePackageBodyStatement statement, Database database) {
        return database instanceof OracleDatabase || database instanceof DB2Database;
    }

    @Override
    public ValidationErrors validate(CreatePackageBodyStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("packageBodyName", statement.getPackageBodyName());
        validationErrors.checkRequiredField("packageBodyText", statement.getPackageBodyText());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(CreatePackageBodyStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        // The delimiter is chosen by database type: "\n/" on Oracle, so the body closes with a "/"
        // line, and empty on DB2. It is stripped from the text first so that it appears only once
        // when the statement is written out. For example, Oracle text "END pkg;\n/" becomes "END
        // pkg;", and the UnparsedSql carries "\n/" as its end delimiter.
        String endDelimiter = database instanceof OracleDatabase ? "\n/" : "";
        String text = CreateProcedureGenerator.removeTrailingDelimiter(statement.getPackageBodyText(), endDelimiter);
        text = CreateProcedureGenerator.addSchemaToText(text, statement.getSchemaName(), "BODY", database);
        return new Sql[]{new UnparsedSql(text, endDelimiter)};
    }
}
