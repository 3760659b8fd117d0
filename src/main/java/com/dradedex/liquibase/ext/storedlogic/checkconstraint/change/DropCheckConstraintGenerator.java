/*
 * Emits one ALTER TABLE ... DROP CONSTRAINT statement, the same on all four supported databases.
 * Table and constraint names are escaped through the database, with catalog and schema taken from
 * the statement.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint.change;

import java.util.ArrayList;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

/**
 * ALTER TABLE ... DROP CONSTRAINT ...
 */
public class DropCheckConstraintGenerator extends AbstractSqlGenerator<DropCheckConstraintStatement> {

    @Override
    public boolean supports(DropCheckConstraintStatement statement, Database database) {
        return database instanceof OracleDatabase || database instanceof MSSQLDatabase || database instanceof AbstractDb2Database || database instanceof PostgresDatabase;
    }

    @Override
    public ValidationErrors validate(DropCheckConstraintStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        // A missing table or constraint name is reported as a validation error, before any SQL is
        // generated.
        validationErrors.checkRequiredField("tableName", statement.getTableName());
        validationErrors.checkRequiredField("constraintName", statement.getConstraintName());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(DropCheckConstraintStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        String table = database.escapeTableName(statement.getCatalogName(), statement.getSchemaName(), statement.getTableName());
        String constraint = database.escapeConstraintName(statement.getConstraintName());
        List<Sql> sql = new ArrayList<>();
        // One wording serves every supported database, so there is no per-database branch. For
        // example, table T and constraint CK give ALTER TABLE T DROP CONSTRAINT CK before
        // escaping.
        sql.add(new UnparsedSql("ALTER TABLE " + table + " DROP CONSTRAINT " + constraint));
        return sql.toArray(new Sql[0]);
    }
}
