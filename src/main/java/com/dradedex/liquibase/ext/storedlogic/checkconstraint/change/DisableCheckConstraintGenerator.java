/*
 * Emits one ALTER TABLE statement that disables a check constraint on Oracle, SQL Server or DB2.
 * The table is escaped together with the statement's catalog and schema, and the constraint name
 * is escaped separately. The wording is then chosen by database type.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint.change;

import java.util.ArrayList;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

/**
 * Disables a check constraint (Oracle DISABLE, SQL Server NOCHECK, DB2 NOT ENFORCED). PostgreSQL has no disabled check constraints.
 */
public class DisableCheckConstraintGenerator extends AbstractSqlGenerator<DisableCheckConstraintStatement> {

    @Override
    public boolean supports(DisableCheckConstraintStatement statement, Database database) {
        // PostgreSQL is not listed, so this generator produces nothing for a disable statement
        // there.
        return database instanceof OracleDatabase || database instanceof MSSQLDatabase || database instanceof AbstractDb2Database;
    }

    @Override
    public ValidationErrors validate(DisableCheckConstraintStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("tableName", statement.getTableName());
        validationErrors.checkRequiredField("constraintName", statement.getConstraintName());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(DisableCheckConstraintStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        String table = database.escapeTableName(statement.getCatalogName(), statement.getSchemaName(), statement.getTableName());
        String constraint = database.escapeConstraintName(statement.getConstraintName());
        List<Sql> sql = new ArrayList<>();
        if (database instanceof OracleDatabase) {
            sql.add(new UnparsedSql("ALTER TABLE " + table + " DISABLE CONSTRAINT " + constraint));
        } else if (database instanceof MSSQLDatabase) {
            // NOCHECK keeps the constraint defined but stops SQL Server from enforcing it.
            sql.add(new UnparsedSql("ALTER TABLE " + table + " NOCHECK CONSTRAINT " + constraint));
        } else {
            // Only DB2 reaches this branch among the supported types. NOT ENFORCED matches the
            // disabled form used by AddCheckConstraintGenerator.
            sql.add(new UnparsedSql("ALTER TABLE " + table + " ALTER CHECK " + constraint + " NOT ENFORCED"));
        }
        return sql.toArray(new Sql[0]);
    }
}
