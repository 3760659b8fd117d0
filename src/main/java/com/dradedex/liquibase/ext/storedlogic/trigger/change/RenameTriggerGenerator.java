/*
 * Turns a RenameTriggerStatement into one raw SQL statement for the database type it detects:
 * Oracle, SQL Server or PostgreSQL. Liquibase calls supports, then validate, then generateSql. The
 * catalog is never included in the output, and the new name is always written without a qualifier.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.structure.core.Table;

/**
 * Renames a trigger on Oracle (ALTER TRIGGER ... RENAME TO), SQL Server (sp_rename) and
 * PostgreSQL (ALTER TRIGGER ... ON table RENAME TO).
 */
public class RenameTriggerGenerator extends AbstractSqlGenerator<RenameTriggerStatement> {

    @Override
    public boolean supports(RenameTriggerStatement statement, Database database) {
        // Any other database makes this false, so Liquibase never selects this generator for it.
        return database instanceof OracleDatabase || database instanceof MSSQLDatabase || database instanceof PostgresDatabase;
    }

    @Override
    public ValidationErrors validate(RenameTriggerStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("oldTriggerName", statement.getOldTriggerName());
        validationErrors.checkRequiredField("newTriggerName", statement.getNewTriggerName());
        // Only PostgreSQL needs the table, because its ALTER TRIGGER statement has to name the
        // table the trigger belongs to.
        if (database instanceof PostgresDatabase) {
            validationErrors.checkRequiredField("tableName", statement.getTableName());
        }
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(RenameTriggerStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        String sql;
        if (database instanceof OracleDatabase) {
            // Only the old name is qualified, with the schema and no catalog. For example, schema
            // HR, old name T1 and new name T2 give ALTER TRIGGER HR.T1 RENAME TO T2, with quoting
            // left to the database's escaping rules.
            sql = "ALTER TRIGGER " + database.escapeObjectName(null, statement.getSchemaName(), statement.getOldTriggerName(), Trigger.class)
                    + " RENAME TO " + database.escapeObjectName(statement.getNewTriggerName(), Trigger.class);
        } else if (database instanceof MSSQLDatabase) {
            // sp_rename takes the schema-qualified old name and the bare new name as string
            // literals. escapeStringForDatabase escapes single quotes, so a quote inside a name
            // cannot end the literal early.
            sql = "exec sp_rename '" + database.escapeStringForDatabase(database.escapeObjectName(null, statement.getSchemaName(), statement.getOldTriggerName(), Trigger.class))
                    + "', '" + database.escapeStringForDatabase(statement.getNewTriggerName()) + "'";
        } else if (database instanceof PostgresDatabase) {
            // The trigger name is unqualified. The schema goes on the table in the ON clause,
            // since that is what ties the trigger to its namespace.
            sql = "ALTER TRIGGER " + database.escapeObjectName(statement.getOldTriggerName(), Trigger.class)
                    + " ON " + database.escapeObjectName(null, statement.getSchemaName(), statement.getTableName(), Table.class)
                    + " RENAME TO " + database.escapeObjectName(statement.getNewTriggerName(), Trigger.class);
        } else {
            // Callers that check supports first never reach this branch.
            throw new UnexpectedLiquibaseException("Unsupported database type " + database.getShortName());
        }
        return new Sql[]{new UnparsedSql(sql)};
    }
}
