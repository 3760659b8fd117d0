/*
 * Turns a CreatePackageStatement into a single unparsed statement on Oracle or DB2. validate
 * requires the package name and text. generateSql strips the text's trailing delimiter, inserts
 * the schema after the PACKAGE keyword, and then attaches the delimiter for the database.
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
 * The package specification text as given, without its trailing delimiter, with the schema put before the name
 * after PACKAGE when the change names one. Oracle ends it with a "/" line.
 */
public class CreatePackageGenerator extends AbstractSqlGenerator<CreatePackageStatement> {

    @Override
    public boolean supports(CreatePackageStatement statement, Database database) {
        return database instanceof OracleDatabase || database instanceof DB2Database;
    }

    @Override
    public ValidationErrors validate(CreatePackageStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("packageName", statement.getPackageName());
        validationErrors.checkRequiredField("packageText", statement.getPackageText());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(CreatePackageStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        // The delimiter is "\n/" on Oracle, so the specification closes with a "/" line, and empty
        // on DB2. For Oracle text "END pkg;\n/", the strip leaves "END pkg;", and the UnparsedSql
        // carries "\n/" as its end delimiter, so the delimiter is not doubled.
        String endDelimiter = database instanceof OracleDatabase ? "\n/" : "";
        String text = CreateProcedureGenerator.removeTrailingDelimiter(statement.getPackageText(), endDelimiter);
        text = CreateProcedureGenerator.addSchemaToText(text, statement.getSchemaName(), "PACKAGE", database);
        return new Sql[]{new UnparsedSql(text, endDelimiter)};
    }
}
