/*
 * Renders an EnableTriggerStatement as SQL for Oracle, SQL Server and PostgreSQL. validate checks
 * the trigger name on every database, scope and table on SQL Server, and the table on PostgreSQL.
 * generateSql then builds one statement per database. The result is handed to
 * surroundWithCatalogSets when Config reports the statement's catalog as a valid multi-catalog
 * target.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import com.dradedex.liquibase.ext.storedlogic.config.Config;
import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractStoLoSqlGenerator;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.structure.core.Table;

/**
 * The counterpart of DisableTriggerGenerator: enables a trigger on Oracle, SQL Server or
 * PostgreSQL, wrapped in catalog set statements when multi-catalog applies.
 */
public class EnableTriggerGenerator extends AbstractSqlGenerator<EnableTriggerStatement> {

    @Override
    public boolean supports(EnableTriggerStatement statement, Database database) {
        // Subclasses of these database classes are accepted as well, since instanceof matches
        // them.
        return database instanceof OracleDatabase || database instanceof MSSQLDatabase || database instanceof PostgresDatabase;
    }

    @Override
    public ValidationErrors validate(EnableTriggerStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("triggerName", statement.getTriggerName());
        if (database instanceof MSSQLDatabase) {
            // Scope is compared ignoring case, and null, TABLE or CATALOG pass. For example, scope
            // view adds only this error, because the table rule below applies only to a null or
            // TABLE scope.
            if (statement.getScope() != null && !statement.getScope().equalsIgnoreCase("CATALOG") && !statement.getScope().equalsIgnoreCase("TABLE")) {
                validationErrors.addError("Invalid enableTrigger scope: " + statement.getScope());
            }
            // Table-level enabling needs the table for the ON clause. For example, scope null with
            // tableName null fails, while scope catalog with no table passes.
            if ((statement.getScope() == null || statement.getScope().equalsIgnoreCase("TABLE")) && statement.getTableName() == null) {
                validationErrors.addError("tableName is required if scope is TABLE or not set");
            }
        }
        if (database instanceof PostgresDatabase) {
            // PostgreSQL enables a trigger through ALTER TABLE, so the table name is needed
            // whatever the scope says.
            validationErrors.checkRequiredField("tableName", statement.getTableName());
        }
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(EnableTriggerStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        StringBuilder sql = new StringBuilder();
        if (database instanceof OracleDatabase) {
            // Oracle's form takes no table, and the catalog is left out of the escaped name.
            sql.append("ALTER TRIGGER ")
                    .append(database.escapeObjectName(null, statement.getSchemaName(), statement.getTriggerName(), Trigger.class))
                    .append(" ENABLE");
        } else if (database instanceof MSSQLDatabase) {
            boolean catalogTrigger = "CATALOG".equalsIgnoreCase(statement.getScope());
            sql.append("ENABLE TRIGGER ");
            if (catalogTrigger) {
                // A database-level trigger is named without a schema or a table.
                sql.append(database.escapeObjectName(statement.getTriggerName(), Trigger.class)).append(" ON DATABASE");
            } else {
                // The trigger name carries only the schema, while the table in the ON clause
                // carries both catalog and schema.
                sql.append(database.escapeObjectName(null, statement.getSchemaName(), statement.getTriggerName(), Trigger.class))
                        .append(" ON ")
                        .append(database.escapeTableName(statement.getCatalogName(), statement.getSchemaName(), statement.getTableName()));
            }
        } else if (database instanceof PostgresDatabase) {
            // The trigger name is escaped bare here because it follows ENABLE TRIGGER inside the
            // table's ALTER statement.
            sql.append("ALTER TABLE ")
                    .append(database.escapeObjectName(null, statement.getSchemaName(), statement.getTableName(), Table.class))
                    .append(" ENABLE TRIGGER ")
                    .append(database.escapeObjectName(statement.getTriggerName(), Trigger.class));
        } else {
            // Reached only for databases that supports rejects.
            throw new UnexpectedLiquibaseException("Unsupported database type " + database.getShortName());
        }

        // A resizable copy is made, because Arrays.asList alone gives a fixed-size list and this
        // list is handed on to surroundWithCatalogSets.
        List<Sql> sqlList = new ArrayList<>(Arrays.asList(new UnparsedSql(sql.toString())));
        if (Config.getInstance().isValidMultiCatalog(database, statement.getCatalogName())) {
            AbstractStoLoSqlGenerator.surroundWithCatalogSets(sqlList, statement.getCatalogName(), database);
        }
        return sqlList.toArray(new Sql[0]);
    }
}
