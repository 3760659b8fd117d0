/*
 * Renders a DropPackageBodyStatement as one unparsed DROP PACKAGE BODY statement on Oracle and
 * DB2. validate first requires a non-null body name.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackageBody;

import liquibase.database.Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

/**
 * DROP PACKAGE BODY on Oracle and DB2.
 */
public class DropPackageBodyGenerator extends AbstractSqlGenerator<DropPackageBodyStatement> {

    @Override
    public boolean supports(DropPackageBodyStatement statement, Database database) {
        return database instanceof OracleDatabase || database instanceof DB2Database;
    }

    @Override
    public ValidationErrors validate(DropPackageBodyStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("packageBodyName", statement.getPackageBodyName());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(DropPackageBodyStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        // escapeObjectName builds the qualified name from the catalog, schema and name. It passes
        // DatabasePackageBody as the object type, so the database applies its escaping rules for
        // that type. For example, schema APP and name PKG give roughly DROP PACKAGE BODY APP.PKG,
        // with any quoting decided by the database.
        return new Sql[]{new UnparsedSql("DROP PACKAGE BODY " + database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getPackageBodyName(), DatabasePackageBody.class))};
    }
}
