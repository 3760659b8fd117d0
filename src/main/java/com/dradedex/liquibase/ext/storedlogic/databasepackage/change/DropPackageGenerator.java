/*
 * Renders a DropPackageStatement as one unparsed DROP PACKAGE statement on Oracle and DB2, after
 * validate has required a non-null package name.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackage;

import liquibase.database.Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

/**
 * DROP PACKAGE on Oracle and DB2.
 */
public class DropPackageGenerator extends AbstractSqlGenerator<DropPackageStatement> {

    @Override
    public boolean supports(DropPackageStatement statement, Database database) {
        return database instanceof OracleDatabase || database instanceof DB2Database;
    }

    @Override
    public ValidationErrors validate(DropPackageStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("packageName", statement.getPackageName());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(DropPackageStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        // The name is qualified and escaped by the database with DatabasePackage as the object
        // type. For example, schema APP and name PKG give roughly DROP PACKAGE APP.PKG, with
        // quoting decided by the database.
        return new Sql[]{new UnparsedSql("DROP PACKAGE " + database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getPackageName(), DatabasePackage.class))};
    }
}
