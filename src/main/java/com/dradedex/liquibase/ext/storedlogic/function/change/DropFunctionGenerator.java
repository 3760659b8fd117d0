/*
 * Builds the SQL for a DropFunctionStatement. Validation requires a function name and rejects a
 * catalog name on SQL Server. The name starts as the escaped catalog/schema/function triple; on
 * Postgres and Snowflake it is rebuilt from a schema, falling back to the default schema, plus a
 * parenthesised suffix chosen by database, version and argument list. The single DROP FUNCTION
 * statement is tagged with a Function object naming the affected function.
 */
package com.dradedex.liquibase.ext.storedlogic.function.change;

import com.dradedex.liquibase.ext.storedlogic.function.Function;

import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.core.SnowflakeDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

import org.apache.commons.lang3.StringUtils;

public class DropFunctionGenerator extends AbstractSqlGenerator<DropFunctionStatement> {

    @Override
    public ValidationErrors validate(DropFunctionStatement dropFunctionStatement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();

        validationErrors.checkRequiredField("functionName", dropFunctionStatement.getFunctionName());
        validationErrors.checkDisallowedField("catalogName", dropFunctionStatement.getCatalogName(), database, MSSQLDatabase.class);

        return validationErrors;
    }

    @Override
    public Sql[] generateSql(DropFunctionStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        // This escaped catalog/schema/name form is the final name on all databases except Postgres
        // and Snowflake.
        String fullFunctionName = database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getFunctionName(), Function.class);
        if ((database instanceof PostgresDatabase) || (database instanceof SnowflakeDatabase)) {
            // If both the statement's schema and the default schema are null, the name from the
            // line above is kept.
            String schemaName = statement.getSchemaName() == null ? database.getDefaultSchemaName() : statement.getSchemaName();
            if (schemaName != null) {
                fullFunctionName = database.escapeObjectName(schemaName, Schema.class) + "." + database.escapeObjectName(statement.getFunctionName(), Function.class);
            }
            // Snowflake always gets "()". Postgres gets it only when the version check below
            // fails and no argument list follows.
            if ((database instanceof SnowflakeDatabase) || (!supportsUniqueFunctionDrop(database) && StringUtils.isEmpty(statement.getArguments()))) {
                fullFunctionName += "()";
            }
            // For Postgres with arguments "int, text", function f becomes s.f(int, text). Combined
            // with the check above: Postgres 9 or lower with no arguments gets s.f(), later
            // versions with no arguments get a bare s.f.
            if ((database instanceof PostgresDatabase) && (StringUtils.isNotEmpty(statement.getArguments())) ) {
                fullFunctionName += String.format("(%s)", statement.getArguments());
            }
        }

        // The attached Function object uses the statement's own catalog and schema, not the
        // default schema that may have been used in the SQL text.
        Sql generatedSql = new UnparsedSql("DROP FUNCTION " + fullFunctionName,
            new Function()
                .setName(statement.getFunctionName())
                .setSchema(new Schema(statement.getCatalogName(), statement.getSchemaName())));
        Sql[] returnSql = { generatedSql };
        return returnSql;
    }

    /**
     * whether database supports drop function with mangled function signature,
     * i.e. drop function my_function(int,integer,char);
     */
    private static boolean supportsUniqueFunctionDrop(Database database) {
        try {
            // Any exception, for example when the version cannot be read, yields false; on
            // Postgres that means "()" is appended when no arguments are given.
            return database.getDatabaseMajorVersion() > 9;
        } catch (Exception ignore) {
            return false;
        }
    }

}
