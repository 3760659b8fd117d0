/*
 * Writes a database object's SQL to its own file under the external files directory held in the
 * current Liquibase scope, and reads object and schema names out of stored-logic SQL.
 * writeObjectSql derives a relative path from the object's class and name, hashes function
 * arguments, suffixes triggers, and adds catalog or schema folders per the scope's
 * DiffOutputControl. It then writes the file and returns its path. Both find methods parse with
 * the scope's SQL parser, skip to the clause matching matchAfter, and split the next identifier on
 * dots.
 */
package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import liquibase.Scope;
import liquibase.diff.output.DiffOutputControl;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.parser.LiquibaseSqlParser;
import liquibase.parser.SqlParserFactory;
import liquibase.resource.OpenOptions;
import liquibase.resource.Resource;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.MD5Util;
import liquibase.util.StringClauses;
import liquibase.util.StringUtil;

public class ObjectSqlFileUtil {

	public static String writeObjectSql(StoredDatabaseLogic object) {
		return writeObjectSql(object, object.getBody());
	}

	public static String writeObjectSql(DatabaseObject object, String sqlText) {
		return writeObjectSql(object, sqlText, null);
	}

	public static String writeObjectSql(DatabaseObject object, String sqlText, String relativePath) {

		String objectType = object.getClass().getSimpleName().toLowerCase();
		String objectName = object.getName();

		String actualRelativePath = relativePath;

		if (relativePath == null) {
			// The folder is the lowercased class simple name, for example "function/fn.sql" for a
			// Function named fn.
			actualRelativePath = objectType + "/" + objectName + ".sql";

			// if DatabaseObject includes function parameters, do not use the parameters in the file name. Generate unique hash to use as ID instead.
			if (objectName != null && objectName.contains("(")) {
				// Takes the parenthesized argument list out of the name. "function/fn(int a).sql"
				// becomes "function/fn-" plus the first 8 characters of the MD5 of "(int a)" plus
				// ".sql", so overloads get distinct file names.
				String functionArguments = objectName.replaceFirst(".+?\\s*(\\(.*\\)).*", "$1");
				if (functionArguments.length() > 0) {
					actualRelativePath = actualRelativePath.replace(functionArguments, "-" + MD5Util.computeMD5(functionArguments).substring(0, 8));
				}
			}
		}

		// Triggers get a suffix after every occurrence of their name in the path: 8 characters of
		// the body's MD5, or 8 random characters when there is no body, so then the name changes
		// between runs.
		if (object.getObjectTypeName().equalsIgnoreCase(Trigger.class.getSimpleName()) && objectName != null) {
			String suffix;
			String body = object.getAttribute("body", String.class);
			if (body != null) {
				suffix = MD5Util.computeMD5(body).substring(0, 8);
			} else {
				suffix = StringUtil.randomIdentifer(8);
			}
			actualRelativePath = actualRelativePath.replace(objectName, String.format("%s-%s",
					objectName,
					suffix
			));
		}

		//multiple schema tweaks
		DiffOutputControl diffOutputControl = Scope.getCurrentScope().get("diffOutputControl", DiffOutputControl.class);
		// The prefix is "catalog.schema/" when both are included and known, else "catalog/", else
		// "schema/". With catalog DB and schema PUBLIC both included, the path becomes
		// "DB.PUBLIC/function/fn.sql".
		if (object.getSchema() != null) {
			if (diffOutputControl.getIncludeCatalog() && diffOutputControl.getIncludeSchema()
					&& (object.getSchema().getCatalogName() != null) && (object.getSchema().getName() != null)) {
				actualRelativePath = object.getSchema().getCatalogName() + "." + object.getSchema().getName() + "/" + actualRelativePath;
			} else if (diffOutputControl.getIncludeCatalog() && (object.getSchema().getCatalogName() != null)) {
				actualRelativePath = object.getSchema().getCatalogName() + "/" + actualRelativePath;
			} else if (diffOutputControl.getIncludeSchema() && (object.getSchema().getName() != null)) {
				actualRelativePath = object.getSchema().getName() + "/" + actualRelativePath;
			}
		}

		Resource baseDir = Scope.getCurrentScope().get("DiffToChangeLog.externalFilesDir", Resource.class);

		Resource saveFile = baseDir.resolve(actualRelativePath);

		// An existing file is never overwritten, so writing the same object twice into one
		// directory fails.
		if (saveFile.exists()) {
			throw new UnexpectedLiquibaseException(saveFile.getUri() + " already exists");
		}

		try (OutputStream outputStream = saveFile.openOutputStream(new OpenOptions())) {
			// The writer uses the platform default charset.
			try (OutputStreamWriter osw = new OutputStreamWriter(outputStream)) {
				osw.write(sqlText);
			}
		}
		catch (IOException e) {
			throw new UnexpectedLiquibaseException(e);
		}

		// Returns the base directory's own folder name joined to the relative path, for example
		// "objects/DB.PUBLIC/function/fn.sql".
		return new File(baseDir.getPath()).getName() + "/" + actualRelativePath;

	}

	/**
	 * Finds the stored logic name in the sql body, assuming that the matchAfter phrase preceeds it.
	 */
	public static String findStoredLogicName(String body, String matchAfter) {
		SqlParserFactory sqlParserFactory = Scope.getCurrentScope().getSingleton(SqlParserFactory.class);
		LiquibaseSqlParser sqlParser = sqlParserFactory.getSqlParser();
		StringClauses parsedSql = sqlParser.parse(body);
		StringClauses.ClauseIterator clauseIterator = parsedSql.getClauseIterator();
		Object next = clauseIterator.nextNonWhitespace();
		// If matchAfter is never found, or is the last clause, nothing follows it and null is
		// returned.
		while (next != null && !next.toString().equalsIgnoreCase(matchAfter)) {
			if (clauseIterator.hasNext()) {
				next = clauseIterator.nextNonWhitespace();
			} else {
				break;
			}
		}

		if (!clauseIterator.hasNext()) {
			return null;
		}
		String name = null;
		// Quotes are removed, then the last of one, two or three dot-separated parts is kept.
		// "db.sch.[t1]" gives "t1" once brackets are stripped, while four or more parts give null.
		String candidate = clauseIterator.next().toString().replaceAll("\"", "");
		String splitRegex = "\\.";
		String[] parts = candidate.split(splitRegex);
		if (parts.length == 1) {
			name = parts[0];
		} else {
			if (parts.length == 2) {
				name = parts[1];
			} else if (parts.length == 3) {
				name = parts[2];
			}
		}
		if (name == null) {
			return null;
		}

		name = name.replaceAll("\\[", "");
		name = name.replaceAll("\\]", "");

		return name;
	}

	/**
	 * Finds the schema name in the sql body, assuming that the matchAfter phrase preceeds it.
	 * If only one piece of text (i.e. one identifier with no delimiters) is found, it will be assumed to be the object name and not the schema.
	 */
	public static String findSchemaName(String body, String matchAfter) {
		SqlParserFactory sqlParserFactory = Scope.getCurrentScope().getSingleton(SqlParserFactory.class);
		LiquibaseSqlParser sqlParser = sqlParserFactory.getSqlParser();
		StringClauses parsedSql = sqlParser.parse(body, false, false);
		StringClauses.ClauseIterator clauseIterator = parsedSql.getClauseIterator();
		Object next = clauseIterator.nextNonWhitespace();
		while (next != null && !next.toString().equalsIgnoreCase(matchAfter)) {
			if (clauseIterator.hasNext()) {
				next = clauseIterator.nextNonWhitespace();
			} else {
				break;
			}
		}

		if (!clauseIterator.hasNext()) {
			return null;
		}
		String schemaName = null;
		String candidate = clauseIterator.next().toString().replaceAll("\"", "");
		String splitRegex = "\\.";
		String[] schemaParts = candidate.split(splitRegex);
		// Only two- or three-part names yield a schema, the part before the object name, so
		// "sch.t1" and "db.sch.t1" both give "sch".
		if (schemaParts.length == 2) {
			schemaName = schemaParts[0];
		} else if (schemaParts.length == 3) {
			schemaName = schemaParts[1];
		}
		if (schemaName == null) {
			return null;
		}

		schemaName = schemaName.replaceAll("\\[", "");
		schemaName = schemaName.replaceAll("\\]", "");

		return schemaName;
	}
}
