/*
 * Builds one DROP FUNCTION statement from a DropFunctionStatement. By default it uses the
 * database's escaped catalog, schema and name. PostgreSQL needs a signature, so there it uses
 * either the recorded drop name or the name followed by its argument list, both qualified by the
 * schema. When the configuration allows multiple catalogs, catalog sets are wrapped around the
 * single statement.
 */
package com.dradedex.liquibase.ext.storedlogic.function.change;

import com.dradedex.liquibase.ext.storedlogic.config.Config;
import com.dradedex.liquibase.ext.storedlogic.function.Function;

import java.util.ArrayList;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.util.StringUtils;

public class DropFunctionGenerator extends AbstractSqlGenerator<DropFunctionStatement> {

	@Override
	public ValidationErrors validate(DropFunctionStatement dropFunctionStatement, Database database,
			SqlGeneratorChain sqlGeneratorChain) {
		ValidationErrors validationErrors = new ValidationErrors();
		validationErrors.checkRequiredField("functionName", dropFunctionStatement.getFunctionName());
		return validationErrors;
	}

	@Override
	public Sql[] generateSql(DropFunctionStatement dropFunctionStatement, Database database,
			SqlGeneratorChain sqlGeneratorChain) {
		String fullFunctionName = database.escapeObjectName(dropFunctionStatement.getCatalogName(), dropFunctionStatement.getSchemaName(), dropFunctionStatement.getFunctionName(), Function.class);
		
		// For example, with schema s, name f and arguments a integer, no drop name gives
		// escaped-s.f(a integer), while drop name f(integer) gives escaped-s.f(integer).
		if (database instanceof PostgresDatabase) {
			String functionDropName = dropFunctionStatement.getDropName();
			// Null arguments become an empty string, so a function without arguments is addressed
			// as f().
			String functionArgs = StringUtils.trimToEmpty(dropFunctionStatement.getFunctionArguments());
			String schemaName =  dropFunctionStatement.getSchemaName() == null ? 
					database.getDefaultSchemaName():dropFunctionStatement.getSchemaName();
			String functionNameWithSchema = database.escapeObjectName(schemaName, Schema.class) + "." + dropFunctionStatement.getFunctionName();
			//without a drop name, identify the function by its name and arguments
			fullFunctionName=
				functionDropName == null ? 
					String.format("%s(%s)", functionNameWithSchema, functionArgs) : 
					String.format("%s.%s", database.escapeObjectName(schemaName, Schema.class), functionDropName);
		}
		
		// The affected Function object is built from the statement's own catalog and schema, not
		// from the default schema substituted in the PostgreSQL branch.
		Sql generatedSql = new UnparsedSql("DROP FUNCTION " + fullFunctionName, new DatabaseObject[]{ new Function().setName(dropFunctionStatement.getFunctionName()).setSchema(new Schema(dropFunctionStatement.getCatalogName(), dropFunctionStatement.getSchemaName())) });
		Sql[] returnSql = new Sql[] { generatedSql };
		
		// The array is copied into a mutable list because surroundWithCatalogSets adds statements
		// around the drop.
		if( Config.getInstance().isValidMultiCatalog(database, dropFunctionStatement.getCatalogName()) ) {
			List<Sql> sqlList = new ArrayList<>();
			sqlList.add(generatedSql);
			surroundWithCatalogSets(sqlList, dropFunctionStatement.getCatalogName(), database);
			returnSql = sqlList.toArray( new Sql[0] );
		}
		
		return returnSql;
	}

}
