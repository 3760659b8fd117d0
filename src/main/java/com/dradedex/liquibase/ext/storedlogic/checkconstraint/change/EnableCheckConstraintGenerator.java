/*
 * Emits one ALTER TABLE statement that turns a check constraint back on, worded per database. It
 * reverses the disabled or unvalidated forms that the add and disable generators produce. Table
 * and constraint names are escaped through the database.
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
 * Enables a check constraint (Oracle ENABLE, SQL Server WITH CHECK CHECK, DB2 ENFORCED); PostgreSQL, which cannot disable one, validates a NOT VALID constraint.
 */
public class EnableCheckConstraintGenerator extends AbstractSqlGenerator<EnableCheckConstraintStatement> {

    @Override
    public boolean supports(EnableCheckConstraintStatement statement, Database database) {
        return database instanceof OracleDatabase || database instanceof MSSQLDatabase || database instanceof AbstractDb2Database || database instanceof PostgresDatabase;
    }

    @Override
    public ValidationErrors validate(EnableCheckConstraintStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("tableName", statement.getTableName());
        validationErrors.checkRequiredField("constraintName", statement.getConstraintName());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(EnableCheckConstraintStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        String table = database.escapeTableName(statement.getCatalogName(), statement.getSchemaName(), statement.getTableName());
        String constraint = database.escapeConstraintName(statement.getConstraintName());
        List<Sql> sql = new ArrayList<>();
        if (database instanceof OracleDatabase) {
            // Oracle's ENABLE checks existing rows by default, so it also reverses ENABLE
            // NOVALIDATE.
            sql.add(new UnparsedSql("ALTER TABLE " + table + " ENABLE CONSTRAINT " + constraint));
        } else if (database instanceof MSSQLDatabase) {
            // WITH CHECK makes SQL Server verify existing rows while re-enabling; without it the
            // constraint would stay untrusted.
            sql.add(new UnparsedSql("ALTER TABLE " + table + " WITH CHECK CHECK CONSTRAINT " + constraint));
        } else if (database instanceof AbstractDb2Database) {
            // Reverses the NOT ENFORCED used by the add and disable generators on DB2.
            sql.add(new UnparsedSql("ALTER TABLE " + table + " ALTER CHECK " + constraint + " ENFORCED"));
        } else {
            // Only PostgreSQL reaches this branch. It validates a constraint added NOT VALID, the
            // form AddCheckConstraintGenerator uses when validate is false.
            sql.add(new UnparsedSql("ALTER TABLE " + table + " VALIDATE CONSTRAINT " + constraint));
        }
        return sql.toArray(new Sql[0]);
    }
}
