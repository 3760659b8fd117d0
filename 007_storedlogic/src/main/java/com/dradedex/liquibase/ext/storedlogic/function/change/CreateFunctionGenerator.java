/*
 * Turns a CreateFunctionStatement into SQL. It picks a delimiter per database, strips it from the
 * body and qualifies the body with the schema. On SQL Server it splits SET statements out of the
 * body, and when replaceIfExists is true it rewrites the body into a create-or-alter exec form.
 * The output list is ordered as PostgreSQL search path, SET statements before, body, SET
 * statements after. Schema sets are then wrapped around the whole list, and catalog sets too when
 * the configuration allows multiple catalogs.
 */
package com.dradedex.liquibase.ext.storedlogic.function.change;

import com.dradedex.liquibase.ext.storedlogic.config.Config;

import java.util.ArrayList;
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
import liquibase.sqlgenerator.core.AbstractStoLoSqlGenerator;
import liquibase.sqlgenerator.core.CreateProcedureGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.util.SqlParser;
import liquibase.util.StringClauses;

public class CreateFunctionGenerator extends AbstractStoLoSqlGenerator<CreateFunctionStatement>{

	@Override
	public int getPriority() {
		return 6;
	}

	@Override
	public ValidationErrors validate(CreateFunctionStatement createFunctionStatement, Database database,
			SqlGeneratorChain sqlGeneratorChain) {
		ValidationErrors validationErrors = new ValidationErrors();
		validationErrors.checkRequiredField("functionName", createFunctionStatement.getFunctionName());
		validationErrors.checkRequiredField("functionBody", createFunctionStatement.getFunctionBody());
		return validationErrors;
	}

	@Override
	public Sql[] generateSql(CreateFunctionStatement statement, Database database,
			SqlGeneratorChain sqlGeneratorChain) {
		List<Sql>	sql	= new ArrayList<>();
		List<String> mssqlSetStatementsBefore = new ArrayList<>();
		List<String> mssqlSetStatementsAfter = new ArrayList<>();
		
		// Oracle gets a newline and slash, DB2 an empty delimiter, and every other database a
		// semicolon; only the trailing-delimiter stripping below uses this local value, while the
		// emitted statements use the statement's own end delimiter.
		String	endDelimiter = ";";
		if (database instanceof OracleDatabase) endDelimiter = "\n/";
		else if (database instanceof AbstractDb2Database) endDelimiter = "";
		
		String schemaName = statement.getSchemaName();
		// On PostgreSQL a missing schema falls back to the default one, so addSchemaToText can
		// still qualify the function name.
		if ( schemaName == null && database instanceof PostgresDatabase){
			schemaName = database.getDefaultSchemaName();
		}
		
		//strip the trailing delimiter and add the schema to the function text
		String finalBody = CreateProcedureGenerator.addSchemaToText(CreateProcedureGenerator.removeTrailingDelimiter(statement.getFunctionBody(), endDelimiter), schemaName, "FUNCTION", database);
		
		// SQL Server SET statements are cut out of the body so they can run as separate statements
		// placed before and after it.
		if (database instanceof MSSQLDatabase) {
			CreateProcedureGenerator.MssqlSplitStatements mssqlSplitStatements =
					CreateProcedureGenerator.splitSetStatementsOutForMssql(finalBody, statement.getEndDelimiter(), Collections.singletonList("FUNCTION"));
			finalBody = mssqlSplitStatements.getBody();
			mssqlSetStatementsBefore = mssqlSplitStatements.getSetStatementsBefore();
			mssqlSetStatementsAfter = mssqlSplitStatements.getSetStatementsAfter();
		}
		
		//if replaceIfExists, wrap the whole thing in an SQL Server "exec" after properly escaping quotes
		if ( statement.getReplaceIfExists() != null && statement.getReplaceIfExists() ) {
			// This name is only used in the object_id lookup; for example, function f1 with schema
			// app gives app.f1, and with no schema gives dbo.f1.
			String fullyQualifiedName = statement.getFunctionName();
			if (statement.getSchemaName() == null) {
				// TODO: get default schema so we don't just assume dbo
				fullyQualifiedName = "dbo." + fullyQualifiedName;
			} else { 
				fullyQualifiedName = statement.getSchemaName() + "." + fullyQualifiedName;
			}
			// The body is parsed twice so one copy can be rewritten to CREATE and the other to
			// ALTER independently.
			StringClauses createVersionSql = SqlParser.parse(finalBody, true, true);
			StringClauses alterVersionSql = SqlParser.parse(finalBody, true, true);
			
			StringClauses.ClauseIterator createClauseIterator = createVersionSql.getClauseIterator();
			StringClauses.ClauseIterator alterClauseIterator = alterVersionSql.getClauseIterator();
			
			// The non-null sentinel lets the loop start; both iterators advance in lockstep until
			// the create iterator reaches a CREATE or ALTER clause or runs out, so both point at
			// the same clause afterwards.
			Object next = "START";
			while(next != null && !next.toString().equalsIgnoreCase("create") && !next.toString().equalsIgnoreCase("alter") && createClauseIterator.hasNext()){
				next = createClauseIterator.nextNonWhitespace();
				alterClauseIterator.nextNonWhitespace();
			}
			// When isCreateOrAlterStatement reports false, the clause the iterators stopped on
			// becomes CREATE in one copy and ALTER in the other.
			if(!isCreateOrAlterStatement(createVersionSql)){
				createClauseIterator.replace("CREATE");
				alterClauseIterator.replace("ALTER");
			}
			// Single quotes are doubled because each version sits inside an exec string literal,
			// so 'x' becomes ''x''; at run time, CREATE runs when object_id is null and ALTER runs
			// otherwise.
			finalBody = "if object_id('" + fullyQualifiedName + "') is null exec ('" + createVersionSql.toString().replace("'", "''") + "') else exec ('" + alterVersionSql.toString().replace("'", "''") + "')";
		}
		
		//add search path for PostgreSQL
		if ( database instanceof PostgresDatabase ) {
			// Added first so the search path is in effect before the function text runs.
			String setSchemaExpression = generateSchemaSetSql(statement, database);
			sql.add( new UnparsedSql(setSchemaExpression,	endDelimiter, new DatabaseObject[0]));
		}
		
		// split out mssql SET statements
		if (!mssqlSetStatementsBefore.isEmpty()) {
			mssqlSetStatementsBefore.forEach(mssqlSetStatement -> {
				sql.add(new UnparsedSql(mssqlSetStatement, statement.getEndDelimiter()));
			});
		}
		
		sql.add(new UnparsedSql(finalBody,	statement.getEndDelimiter()));
		
		// split out mssql SET statements
		if (!mssqlSetStatementsAfter.isEmpty()) {
			mssqlSetStatementsAfter.forEach(mssqlSetStatement -> {
				sql.add(new UnparsedSql(mssqlSetStatement, statement.getEndDelimiter()));
			});
		}
		
		// Schema sets wrap the already ordered list; catalog sets are added only when Config
		// accepts the catalog for this database.
		CreateProcedureGenerator.surroundWithSchemaSets(sql, statement.getSchemaName(), database);
		if( Config.getInstance().isValidMultiCatalog(database, statement.getCatalogName()) )
			CreateProcedureGenerator.surroundWithCatalogSets(sql, statement.getCatalogName(), database);
		
		return sql.toArray(new Sql[sql.size()]);
	}
	
	/**
	 * A null or empty schema falls back to the default schema; for schema app this yields SET
	 * SEARCH_PATH=app on plain PostgreSQL and ALTER SESSION SET SEARCH_PATH=app on the EDB type.
	 */
	private String generateSchemaSetSql(CreateFunctionStatement createFunctionStatement, Database database) {
		String schemaName = createFunctionStatement.getSchemaName();
		if( schemaName == null || schemaName.isEmpty() )
			schemaName= database.getDefaultSchemaName();
		PostgresDatabase postgresDatabase = ((PostgresDatabase)database);
		PostgresDatabase.DbTypes dbType = postgresDatabase.getDbType();
		if(PostgresDatabase.DbTypes.EDB.equals(dbType)) {
			return String.format("ALTER SESSION SET SEARCH_PATH=%s\n", schemaName);
		}
		
		return String.format("SET SEARCH_PATH=%s\n", schemaName);
	}

}
