/*
 * Builds the SQL for an AddCheckConstraintStatement on Oracle, SQL Server, DB2 and PostgreSQL. The
 * shared ADD CONSTRAINT ... CHECK (...) clause is built once, and each database then adds its own
 * wording for the disabled and validate flags. SQL Server can need a second statement, so results
 * are gathered in a list.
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
 * ALTER TABLE ... ADD CONSTRAINT ... CHECK (...), created disabled (Oracle DISABLE, SQL Server NOCHECK, DB2 NOT ENFORCED) or without checking existing rows (Oracle ENABLE NOVALIDATE, SQL Server WITH NOCHECK, PostgreSQL NOT VALID).
 */
public class AddCheckConstraintGenerator extends AbstractSqlGenerator<AddCheckConstraintStatement> {

    @Override
    public boolean supports(AddCheckConstraintStatement statement, Database database) {
        return database instanceof OracleDatabase || database instanceof MSSQLDatabase || database instanceof AbstractDb2Database || database instanceof PostgresDatabase;
    }

    @Override
    public ValidationErrors validate(AddCheckConstraintStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        // Catalog and schema are not required; only table, constraint name and body are.
        validationErrors.checkRequiredField("tableName", statement.getTableName());
        validationErrors.checkRequiredField("constraintName", statement.getConstraintName());
        validationErrors.checkRequiredField("constraintBody", statement.getConstraintBody());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(AddCheckConstraintStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        String table = database.escapeTableName(statement.getCatalogName(), statement.getSchemaName(), statement.getTableName());
        String constraint = database.escapeConstraintName(statement.getConstraintName());
        List<Sql> sql = new ArrayList<>();
        // The body is inserted unchanged between the parentheses.
        String check = " ADD CONSTRAINT " + constraint + " CHECK (" + statement.getConstraintBody() + ")";
        if (database instanceof OracleDatabase) {
            // Disabled wins over validate. For example, disabled true gives DISABLE whatever
            // validate is, and disabled false with validate false gives ENABLE NOVALIDATE.
            sql.add(new UnparsedSql("ALTER TABLE " + table + check + (statement.isDisabled() ? " DISABLE" : (statement.isValidate() ? "" : " ENABLE NOVALIDATE"))));
        } else if (database instanceof MSSQLDatabase) {
            // WITH NOCHECK goes between the table and ADD CONSTRAINT, so it is placed before the
            // shared clause.
            sql.add(new UnparsedSql("ALTER TABLE " + table + (statement.isValidate() ? "" : " WITH NOCHECK") + check));
            if (statement.isDisabled()) {
                // Disabling takes a separate statement after the add, so disabled true yields two
                // Sql entries.
                sql.add(new UnparsedSql("ALTER TABLE " + table + " NOCHECK CONSTRAINT " + constraint));
            }
        } else if (database instanceof AbstractDb2Database) {
            // On DB2 only the disabled flag changes the text; validate is not used.
            sql.add(new UnparsedSql("ALTER TABLE " + table + check + (statement.isDisabled() ? " NOT ENFORCED" : "")));
        } else {
            // Only PostgreSQL reaches this branch among the supported databases; disabled is not
            // used here.
            sql.add(new UnparsedSql("ALTER TABLE " + table + check + (statement.isValidate() ? "" : " NOT VALID")));
        }
        return sql.toArray(new Sql[0]);
    }
}
