/*
 * Renders a CreateTriggerStatement as a list of SQL statements. The trigger body is first adjusted
 * for the target database: on SQL Server leading and trailing SET statements are split out, the
 * schema is inserted into the text, and a trailing delimiter is stripped. For SQL Server in
 * replace mode, a stub trigger is created first and the body is rewritten to an ALTER. The output
 * order is: stub, SET-before, body, SET-after, then any disable SQL. Schema and, when configured,
 * catalog switch statements are wrapped around the whole list.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import com.dradedex.liquibase.ext.storedlogic.config.Config;
import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.sqlgenerator.core.AbstractStoLoSqlGenerator;
import liquibase.sqlgenerator.core.CreateProcedureGenerator;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.util.SqlParser;
import liquibase.util.StringClauses;

public class CreateTriggerGenerator extends AbstractStoLoSqlGenerator<CreateTriggerStatement> {

    @Override
    public int getPriority() {
        return 101;
    }

    @Override
    public ValidationErrors validate(CreateTriggerStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        // Both name and body are required; the body is the logic text that the change passed in,
        // not necessarily triggerBody.
        validationErrors.checkRequiredField("triggerName", statement.getTriggerName());
        validationErrors.checkRequiredField("triggerBody", statement.getTriggerBody());
        return validationErrors;
    }

    @Override
    public boolean supports(CreateTriggerStatement statement, Database database) {
        // True for every non-null statement on every database, so database-specific limits come
        // only from the branches in generateSql.
        return statement instanceof CreateTriggerStatement;
    }

    @Override
    public Sql[] generateSql(CreateTriggerStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        List<Sql> returnSql = new ArrayList<>();
        List<String> mssqlSetStatementsBefore = new ArrayList<>();
        List<String> mssqlSetStatementsAfter = new ArrayList<>();

        // This local delimiter is used only to strip a trailing delimiter from the body. Oracle's
        // slash must start a line, and DB2 uses none. The emitted SQL carries the statement's own
        // end delimiter instead.
        String endDelimiter = ";";
        if (database instanceof OracleDatabase) {
            //must be at the beginning of a line
            endDelimiter = "\n/";
        } else if (database instanceof AbstractDb2Database) {
            endDelimiter = "";
        }

        String schemaName = statement.getSchemaName();
        // Only Postgres falls back to the connection's default schema, and only for the ON
        // qualification below; the TRIGGER qualification uses the raw schema.
        if (schemaName == null && database instanceof PostgresDatabase) {
            schemaName = database.getDefaultSchemaName();
        }

        String body = statement.getTriggerBody();
        if (database instanceof MSSQLDatabase) {
            // Splits SQL Server SET statements out of the body, searching around the TRIGGER
            // keyword, so they can be emitted as separate statements before and after the
            // definition.
            AbstractStoLoSqlGenerator.MssqlSplitStatements mssqlSplitStatements = AbstractStoLoSqlGenerator.splitSetStatementsOutForMssql(body, statement.getEndDelimiter(), Collections.singletonList("TRIGGER"));
            body = mssqlSplitStatements.getBody();
            mssqlSetStatementsBefore = mssqlSplitStatements.getSetStatementsBefore();
            mssqlSetStatementsAfter = mssqlSplitStatements.getSetStatementsAfter();
        }

        // Applies the schema at the ON keyword first, then removes the trailing delimiter chosen
        // above.
        body = CreateProcedureGenerator.addSchemaToText(body, schemaName, "ON", database);
        body = CreateProcedureGenerator.removeTrailingDelimiter(body, endDelimiter);
        // Every database except Postgres also gets the schema applied at the TRIGGER keyword,
        // using the statement's schema even when it is null.
        if (needAppendSchemaName(database)) {
            body = CreateProcedureGenerator.addSchemaToText(body, statement.getSchemaName(), "TRIGGER", database);
        }

        // On SQL Server, replace mode first creates a placeholder trigger if none exists, then turns the body's
        // CREATE into ALTER, so the real definition always applies as an alter. With no tableName
        // the placeholder is a database-level DROP_TABLE trigger; otherwise it is an after-insert
        // trigger on the table. Quotes inside the exec string are doubled.
        if (database instanceof MSSQLDatabase && statement.getReplaceIfExists() != null && statement.getReplaceIfExists()) {
            // The schema-qualified name is used only by the table-level object_id check; without a
            // schema it defaults to [dbo].
            String fullyQualifiedName = database.escapeObjectName(statement.getTriggerName(), Trigger.class);
            if (statement.getSchemaName() == null) {
                fullyQualifiedName = "[dbo]." + fullyQualifiedName;
            } else {
                fullyQualifiedName = database.escapeObjectName(statement.getSchemaName(), Schema.class) + "." + fullyQualifiedName;
            }
            if (statement.getTableName() == null) {
                // The database-level existence check looks up sys.triggers by the string-escaped
                // name among triggers whose parent class is DATABASE.
                returnSql.add(new UnparsedSql("if (select count(*) from sys.triggers where parent_class_desc='DATABASE' and name='" + database.escapeStringForDatabase(statement.getTriggerName()) + "') = 0 exec ('CREATE TRIGGER " + database.escapeObjectName(statement.getTriggerName(), Trigger.class) + " on DATABASE FOR DROP_TABLE as begin select ''STUB'' END')"));
            } else {
                returnSql.add(new UnparsedSql("if object_id('" + fullyQualifiedName + "', 'tr') is null exec ('CREATE TRIGGER " + database.escapeObjectName(statement.getTriggerName(), Trigger.class) + " on " + database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getTableName(), Table.class) + " after insert as begin select ''STUB'' END')"));
            }

            // The parsed body is rewritten and turned back into text, so the ALTER form replaces
            // the original body emitted below.
            StringClauses parsedTriggerDefinition = SqlParser.parse(body, true, true);
            replaceCreateByAlterIfNotCreateOrReplaceStatement(parsedTriggerDefinition);
            body = parsedTriggerDefinition.toString();
        }
        // SET statements taken from before the definition are emitted ahead of it, and those from
        // after it follow it, keeping their original position around the body.
        if (!mssqlSetStatementsBefore.isEmpty()) {
            mssqlSetStatementsBefore.forEach(mssqlSetStatement -> returnSql.add(new UnparsedSql(mssqlSetStatement, statement.getEndDelimiter())));
        }
        returnSql.add(new UnparsedSql(body, statement.getEndDelimiter()));
        if (!mssqlSetStatementsAfter.isEmpty()) {
            mssqlSetStatementsAfter.forEach(mssqlSetStatement -> returnSql.add(new UnparsedSql(mssqlSetStatement, statement.getEndDelimiter())));
        }
        // The disable SQL is appended after the create so that the trigger exists when it runs. It
        // is produced by building a DisableTriggerChange with the same catalog, schema, name,
        // table and scope, and sending its statements through the generator factory.
        if (statement.getDisabled() != null && statement.getDisabled()){
            DisableTriggerChange disableTriggerChange = new DisableTriggerChange();
            disableTriggerChange.setCatalogName(statement.getCatalogName());
            disableTriggerChange.setSchemaName(statement.getSchemaName());
            disableTriggerChange.setTriggerName(statement.getTriggerName());
            disableTriggerChange.setTableName(statement.getTableName());
            disableTriggerChange.setScope(statement.getScope());
            returnSql.addAll(Arrays.asList(SqlGeneratorFactory.getInstance().generateSql(disableTriggerChange.generateStatements(database), database)));
        }

        // Schema sets wrap everything collected so far, including the stub and disable statements;
        // catalog sets are added only when Config accepts the catalog for this database.
        CreateProcedureGenerator.surroundWithSchemaSets(returnSql, statement.getSchemaName(), database);
        if (Config.getInstance().isValidMultiCatalog(database, statement.getCatalogName())) {
            AbstractStoLoSqlGenerator.surroundWithCatalogSets(returnSql, statement.getCatalogName(), database);
        }

        return returnSql.toArray(new Sql[returnSql.size()]);
    }

    /**
     * True for every database except Postgres, which controls the second schema insertion at the
     * TRIGGER keyword.
     */
    private boolean needAppendSchemaName(Database database) {
        return !(database instanceof PostgresDatabase);
    }
}
