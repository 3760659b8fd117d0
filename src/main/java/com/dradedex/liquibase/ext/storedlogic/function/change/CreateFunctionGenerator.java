/*
 * Builds the SQL for a CreateFunctionStatement. Validation requires a function name and body and
 * rejects a catalog name on SQL Server. Generation picks an end delimiter per database, strips it
 * from the end of the body, and qualifies the body with a schema. When replaceIfExists is true,
 * SQL Server gets one conditional statement that runs either a CREATE or an ALTER version of the
 * body; every other database gets a DROP FUNCTION IF EXISTS placed before the create. The final
 * list is then wrapped with the schema-set handling from the procedure generator.
 */
package com.dradedex.liquibase.ext.storedlogic.function.change;

import com.dradedex.liquibase.ext.storedlogic.function.Function;

import java.util.ArrayList;
import java.util.List;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.parser.LiquibaseSqlParser;
import liquibase.parser.SqlParserFactory;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.sqlgenerator.core.CreateProcedureGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.util.StringClauses;

public class CreateFunctionGenerator extends AbstractSqlGenerator<CreateFunctionStatement> {

    @Override
    public int getPriority() {
        return 6;
    }

    @Override
    public ValidationErrors validate(CreateFunctionStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("functionName", statement.getFunctionName());
        validationErrors.checkRequiredField("functionBody", statement.getFunctionBody());
        validationErrors.checkDisallowedField("catalogName", statement.getCatalogName(), database, MSSQLDatabase.class);

        return validationErrors;
    }

    @Override
    public Sql[] generateSql(CreateFunctionStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        // The chosen delimiter is used twice: to strip a trailing delimiter from the body, and as
        // the delimiter of the final UnparsedSql. Oracle gets a newline plus slash, DB2 gets an
        // empty string, and every other database keeps ";".
        String endDelimiter = ";";
        if (database instanceof OracleDatabase) {
            endDelimiter = "\n/";
        } else if (database instanceof AbstractDb2Database) {
            endDelimiter = "";
        }

        String schemaName = statement.getSchemaName();
        // Only Postgres falls back to the default schema here, so addSchemaToText gets a schema
        // for it; the schema-set wrapping further down still receives the statement's own schema,
        // which may be null.
        if (schemaName == null && database instanceof PostgresDatabase) {
            schemaName = database.getDefaultSchemaName();
        }
        String body = CreateProcedureGenerator.addSchemaToText(CreateProcedureGenerator.removeTrailingDelimiter(statement.getFunctionBody(), endDelimiter), schemaName, "FUNCTION", database);
        List<Sql> sql = new ArrayList<>();

        // A null replaceIfExists is treated as false, so only the plain create is emitted.
        if (statement.getReplaceIfExists() != null && statement.getReplaceIfExists()) {
            if (database instanceof MSSQLDatabase) {
                // The name is qualified here without escaping. With no schema, function f becomes
                // "dbo.f"; with schema s it becomes "s.f".
                String fullyQualifiedName  = statement.getFunctionName();
                if (statement.getSchemaName() == null) {
                    fullyQualifiedName = "dbo." + fullyQualifiedName;
                } else {
                    fullyQualifiedName = statement.getSchemaName() + "." + fullyQualifiedName;
                }

                SqlParserFactory sqlParserFactory = Scope.getCurrentScope().getSingleton(SqlParserFactory.class);
                LiquibaseSqlParser sqlParser = sqlParserFactory.getSqlParser();

                // The body is parsed twice so that the CREATE copy and the ALTER copy can be
                // edited independently.
                StringClauses createVersionSql = sqlParser.parse(body, true, true);
                StringClauses alterVersionSql = sqlParser.parse(body, true, true);
                StringClauses.ClauseIterator createClauseIterator = createVersionSql.getClauseIterator();
                StringClauses.ClauseIterator alterClauseIterator = alterVersionSql.getClauseIterator();


                // The "START" sentinel makes the loop run at least once. It advances both
                // iterators in lockstep, skipping whitespace, until it reaches the first create or
                // alter keyword (case-insensitive) or the iterator runs out, so both iterators
                // stop on the same clause.
                Object next = "START";
                while ((next != null) &&
                        (!next.toString().equalsIgnoreCase("create")) &&
                        (!next.toString().equalsIgnoreCase("alter")) &&
                        createClauseIterator.hasNext()) {
                    next = createClauseIterator.nextNonWhitespace();
                    alterClauseIterator.nextNonWhitespace();
                }
                // A bit of a hack if we changed an alter to a create or create to a alter it will incorrectly quote the word
                createClauseIterator.replace("CREATE");
                alterClauseIterator.replace("ALTER");

                // Single quotes are doubled so the body survives inside exec('...'). For dbo.f
                // this yields: if object_id('dbo.f') is null exec ('CREATE ...') else exec ('ALTER
                // ...'). No separate drop is added on this path.
                body = "if object_id('" + fullyQualifiedName + "') is null exec ('" + createVersionSql.toString().replace("'", "''") + "') else exec ('" + alterVersionSql.toString().replace("'", "''") + "')";
            } else {
                // On non-SQL Server databases the name is escaped without a schema, and the drop
                // goes into the list ahead of the create added below.
                String fullyQualifiedName  = database.escapeObjectName(statement.getFunctionName(), Function.class);

                sql.add(new UnparsedSql("DROP FUNCTION IF EXISTS " + fullyQualifiedName));
            }
        }

        // The create statement is always added last, after any drop, and carries the end delimiter
        // chosen above.
        sql.add(new UnparsedSql(body, endDelimiter));

        CreateProcedureGenerator.surroundWithSchemaSets(sql, statement.getSchemaName(), database);

        return sql.toArray(new Sql[sql.size()]);
    }
}
