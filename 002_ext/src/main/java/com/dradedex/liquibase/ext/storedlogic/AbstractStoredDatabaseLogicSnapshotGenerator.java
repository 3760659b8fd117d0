/*
 * Snapshots stored database logic, meaning routines and similar objects handled by subclasses, by
 * querying each database's system catalogs and turning the rows into StoredDatabaseLogic objects
 * that carry a name, a validity flag and a source body. addTo runs one schema-wide query, built by
 * getAddToSql, through queryForListStreaming. On Oracle and SQL Server it joins each object's body
 * rows, prefixes CREATE and tags finished objects with the liquibaseComplete attribute.
 * snapshotObject returns tagged objects unchanged and clears the tag. Otherwise it builds the
 * object with performSnapshotAndBuildStoredObject from the getSnapshotObjectSql query, and on SQL
 * Server it falls back to getCLRBody when no body text exists. Subclasses supply the object type
 * string and the empty object to fill.
 */
package com.dradedex.liquibase.ext.storedlogic;

import com.dradedex.liquibase.ext.storedlogic.databasepackage.PackageBodySnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.PackageSnapshotGenerator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import liquibase.Scope;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.core.SnowflakeDatabase;
import liquibase.datatype.DataTypeFactory;
import liquibase.datatype.LiquibaseDataType;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.logging.Logger;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.jvm.JdbcSnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Column;
import liquibase.structure.core.DataType;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base Snapshot Generator for stored database logic such as procedures and functions
 *
 */
public abstract class AbstractStoredDatabaseLogicSnapshotGenerator extends
		JdbcSnapshotGenerator {

	/**
	 * Column labels that the row callbacks read, so every SQL string built by getSnapshotObjectSql
	 * or getAddToSql has to alias its name, status and body columns to exactly these labels.
	 */
	protected static final String OBJECT_NAME_FIELD = "OBJECT_NAME";
	protected static final String STATUS_FIELD = "STATUS";
	protected static final String OBJECT_BODY_FIELD = "OBJECT_BODY";

	protected static final String OBJECT_ARG_FIELD = "OBJECT_ARG";

	protected static final String OBJECT_ARG_NO_DEFAULTS_FIELD = "OBJECT_ARG_NO_DEFAULTS";

	protected static final String ORDER_FIELD = "ORDER";

	protected static final String TYPE_FIELD = "TYPE";

	protected static final String PARAMETER_NAME = "PARAMETER_NAME";
	protected static final String DATA_TYPE = "DATA_TYPE";
	protected static final String DTD_IDENTIFIER = "DTD_IDENTIFIER";
	protected static final String PARAMETER_MODE = "PARAMETER_MODE";
	protected static final String NUMERIC_PRECISION = "NUMERIC_PRECISION";
	protected static final String NUMERIC_SCALE = "NUMERIC_SCALE";
	protected static final String CHAR_LENGTH = "CHAR_LENGTH";

	/**
	 * Attribute key under which SQL Server objects built in addTo keep the uses_quoted_identifier
	 * value read from sys.sql_modules; other databases never get this attribute.
	 */
	public static final String USES_QUOTED_IDENTIFIER = "usesQuotedIdentifier";

	/**
	 * Keeps the defaultFor type passed to the superclass constructor.
	 */
	private Class<? extends DatabaseObject> localDefaultFor;

	public AbstractStoredDatabaseLogicSnapshotGenerator(Class<? extends DatabaseObject> defaultFor, Class<? extends DatabaseObject>[] addsTo) {
		super(defaultFor, addsTo);
		localDefaultFor = defaultFor;
	}

	/**
	 * Returns the superclass priority only for OracleDatabase, MSSQLDatabase, MySQLDatabase,
	 * DB2Database, Db2zDatabase, SnowflakeDatabase and PostgresDatabase. The Postgres case
	 * excludes CockroachDatabase and any Postgres subtype whose short name is redshift, ignoring
	 * case. Every other database gets PRIORITY_NONE, so this generator is not chosen for it.
	 */
	@Override
	public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
		if ((database instanceof OracleDatabase) ||
				(database instanceof MSSQLDatabase) ||
				(database instanceof MySQLDatabase) ||
					(database instanceof DB2Database) ||
					(database instanceof Db2zDatabase) ||
					(database instanceof SnowflakeDatabase) ||
					((database instanceof PostgresDatabase) && (!(database instanceof CockroachDatabase) && !database.getShortName().equalsIgnoreCase("redshift")))) {

			// ensure a valid Liquibase Pro license is available
			if(!LicenseServiceUtils.isProLicenseValid()){
				// A supported database without a valid Pro license is treated exactly like an
				// unsupported one.
				return PRIORITY_NONE;
			}

			return super.getPriority(objectType, database);
		}
		return PRIORITY_NONE;
	}

	/**
	 * Snapshots a single stored logic object, unless it is filtered out or was
	 * already completed during the bulk snapshot.
	 */
	@Override
	protected DatabaseObject snapshotObject(DatabaseObject example,
			DatabaseSnapshot snapshot) throws DatabaseException,
			InvalidExampleException {
		// Filtering comes first, so an excluded example never causes a query; returning null means
		// no object is produced for it.
		Database database = snapshot.getDatabase();
		if (!shouldInclude((StoredDatabaseLogic)example, database)) {
			return null;
		}

		// Objects already completed in addTo are marked with liquibaseComplete and returned as they are
		if (example.getAttribute("liquibaseComplete", false)) {
			// The tag is cleared before returning, so a later call with the same example object no
			// longer sees it and runs the full query again.
			example.setAttribute("liquibaseComplete", null);
			return example;
		}

		StoredDatabaseLogic<?> storedDatabaseLogicExample = (StoredDatabaseLogic) example;
		return performSnapshotAndBuildStoredObject(database, storedDatabaseLogicExample);
	}

	/**
	 * Perform the actual database query and build the StoredDatabaseLogic object.
	 * This method handles the SQL execution, result processing, and object construction.
	 * Returns null if no body could be read for the object.
	 * Subclasses can override this method to customize query execution and/or result processing.
	 *
	 * @param database The database to snapshot
	 * @param storedDatabaseLogicExample The example object with search criteria (schema, name, etc.)
	 * @return The constructed StoredDatabaseLogic object, or null if it should be excluded
	 */
	protected StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> storedDatabaseLogicExample) throws DatabaseException {
		// The query text comes from getSnapshotObjectSql, so a subclass that changes that method
		// changes what is read here, but the result must still expose the OBJECT_NAME, STATUS and
		// OBJECT_BODY labels.
		String sql = this.getSnapshotObjectSql(storedDatabaseLogicExample, database);
		Scope.getCurrentScope().getLog(getClass()).
				fine("Executing SQL for " + getObjectType(database) + " snapshot: " + sql);
		Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

		// Rows are processed one at a time; the OBJECT_BODY parts are appended as they arrive
		final StringBuilder body = new StringBuilder();
		// Lambdas can only capture effectively final locals, so these one-element arrays act as
		// mutable cells that the row callback writes and the code after the query reads.
		final String[] name = {null};
		final Boolean[] valid = {null};
		final int[] rowCount = {0};
		final long startTime = System.currentTimeMillis();
		final String objectName = storedDatabaseLogicExample.getName();
		// The schema name is used only in log messages; "unknown" stands in when the example has
		// no schema.
		final String schemaName = storedDatabaseLogicExample.getSchema() != null ?
			storedDatabaseLogicExample.getSchema().getName() : "unknown";

		Scope.getCurrentScope().getLog(getClass()).
				fine("Starting snapshot for " + getObjectType(database) + " " + schemaName + "." + objectName);

		// Each row of a multi-row result, such as one Oracle ALL_SOURCE line per row, adds one
		// line of the body in arrival order.
		executor.query(new RawParameterizedSqlStatement(sql), rs -> {
			try {
				rowCount[0]++;

				// Capture name from first row
				if (name[0] == null) {
					// Only the first row sets the name and status; later rows of the same object
					// only add body text.
					name[0] = rs.getString(OBJECT_NAME_FIELD);
				}

				// Capture valid status from first row
				if (valid[0] == null) {
					// Any status other than exactly "VALID", including null, yields false;
					// "INVALID" gives false and "VALID" gives true.
					valid[0] = "VALID".equals(rs.getString(STATUS_FIELD));
				}

				String objectBody = rs.getString(OBJECT_BODY_FIELD);
				if (objectBody == null) {
					// A null body still counts toward rowCount and may have set the name and
					// status above; return only ends this row's callback.
					return;//continue
				}
				// One trailing line break, CRLF or LF, is removed and a single "\n" is added, so
				// "BEGIN\r\n" and "BEGIN" both become "BEGIN\n" and lines are never doubled.
				body.append(objectBody.replaceFirst("\\r?\\n$", ""));
				body.append("\n");

				// Progress logging for large objects every 1000 rows
				if (rowCount[0] % 1000 == 0) {
					long elapsed = System.currentTimeMillis() - startTime;
					Scope.getCurrentScope().getLog(AbstractStoredDatabaseLogicSnapshotGenerator.class)
						.info(String.format("Processed %d source lines for %s %s.%s (%.2f sec)",
							rowCount[0], getObjectType(database), schemaName, objectName, elapsed/1000.0));
				}
			} catch (java.sql.SQLException e) {
				// SQLException is checked and cannot leave the callback, so it is wrapped and
				// leaves this method as an unchecked exception.
				throw new RuntimeException("Error processing stored logic row", e);
			}
		});

		long elapsed = System.currentTimeMillis() - startTime;
		if (rowCount[0] > 0) {
			Scope.getCurrentScope().getLog(getClass()).
					fine(String.format("Completed snapshot for %s %s.%s: %d source lines in %.2f sec",
						getObjectType(database), schemaName, objectName, rowCount[0], elapsed/1000.0));
		}

		// An empty body, from no rows at all or only null OBJECT_BODY values, falls back to
		// building a CLR definition on SQL Server only. If that yields null, or is skipped, the
		// object is dropped from the snapshot.
		if (body.length() == 0) {
			// If the query returned no rows and the CLR path succeeds, name and valid stay null on
			// the built object, because only rows set them.
			String clrBody = (database instanceof MSSQLDatabase) ? this.getCLRBody(storedDatabaseLogicExample, database) : null;
			if (clrBody == null) {
				return null;
			}
			body.append(clrBody);
		}

		// Normalises CRLF and lone CR to LF and then trims, so "a\r\nb\rc\n" becomes "a\nb\nc".
		String bodyAsString = StringUtil.trimToEmpty(body.toString().replace("\r\n", "\n").replace("\r", "\n"));
		bodyAsString = StringUtil.trimToEmpty(bodyAsString);

		if (database instanceof MSSQLDatabase) {
			bodyAsString = StringUtil.trimToEmpty(bodyAsString);
			// Comments are stripped and the text upper-cased only for this test. "-- note\nCREATE
			// PROC p" is kept as it is, while "PROC p AS ..." becomes "CREATE PROC p AS ...". A
			// CLR body already starts with CREATE and is not prefixed twice.
			if (!StringUtil.stripComments(bodyAsString, null).trim().toUpperCase().startsWith("CREATE")) {
				bodyAsString = "CREATE " + bodyAsString;
			}
		}

		// Oracle bodies are prefixed without any check, unlike the SQL Server test above.
		if (database instanceof OracleDatabase) {
			bodyAsString = "CREATE OR REPLACE " + bodyAsString;
		}

		// The name comes from the result row, in the database's stored form, not from the example,
		// while the schema is taken from the example.
		StoredDatabaseLogic storedDatabaseLogic = this.createReturnObject()
				.setSchema(storedDatabaseLogicExample.getSchema())
				.setName(name[0])
				.setValid(valid[0])
				.setBody(bodyAsString);
		return storedDatabaseLogic;
	}

	/**
	 * Determine if the stored logic object should be included based on filtering criteria.
	 * Subclasses can override this method to customize the filtering.
	 *
	 * @param returnObject The stored logic object to check
	 * @param database The database for context
	 * @return true if the object should be included, false if it should be filtered out
	 */
	protected boolean shouldInclude(StoredDatabaseLogic returnObject, Database database) {
		// Excludes one fixed object name, ignoring case; the example must carry a non-null name,
		// because equalsIgnoreCase is called on it.
		return !returnObject.getName().equalsIgnoreCase("dradedex_compress");
	}

	/**
	 * Get the stored logic body for CLR procedure/function
	 * @param example An Example of this type
	 * @return the CREATE statement for the CLR object, or null if it cannot be built
	 */
	protected String getCLRBody(StoredDatabaseLogic<?> example, Database
			database) throws DatabaseException {
		// Rebuilds a CREATE ... AS EXTERNAL NAME statement from sys catalog metadata when no
		// source text could be read. One query yields one row per parameter, or one row with null
		// parameter columns, and the rows are folded into a parameter list, an optional return
		// type and the assembly, class and method names. The object_id(?) lookup is bound to the
		// schema-qualified name built below, for example "dbo.MyProc".
		Logger log = Scope.getCurrentScope().getLog(getClass());
		String fullyQualifiedName = example.getName();
		if (example.getSchema() != null) {
			fullyQualifiedName = example.getSchema().getName() + "." + fullyQualifiedName;
		}
		// Returns only one or as many rows as there are parameters
		String sql = "SELECT sp.name AS [sp_name], " +
			"schema_name(sp.schema_id) as schema_name, " +
			"sp.type as object_type, " +
			"case when amsp.object_id is null then N'''' else asmblsp.name end " +
				"AS [AssemblyName], " +
			"case when amsp.object_id is null then N'''' else " +
				"amsp.assembly_class end AS [ClassName], " +
			"case when amsp.object_id is null then N'''' else " +
				"amsp.assembly_method end AS [MethodName], " +
			"param.name AS [name], " +
			"param.parameter_id AS [param_id], " +
			"sp.object_id AS [object_id], " +
			"usrt.name AS [data_type], " +
			"sparam.name AS [data_type_schema], " +
			"ISNULL(baset.name, N'''') AS [system_type], " +
			"CAST(CASE WHEN baset.name IN " +
				"(N'nchar', N'nvarchar') AND param.max_length <> -1 " +
				"THEN param.max_length/2 " +
				"ELSE param.max_length " +
				"END AS int) AS [length], " +
			"CAST(param.precision AS int) AS [numeric_precision], " +
			"CAST(param.scale AS int) AS [numeric_scale], " +
			"param.is_output as [is_output] " +
			"FROM sys.all_objects AS sp " +
			"LEFT OUTER JOIN sys.all_parameters AS param ON " +
				"param.object_id=sp.object_id " +
			"LEFT OUTER JOIN sys.assembly_modules AS amsp ON " +
				"amsp.object_id = sp.object_id " +
			"LEFT OUTER JOIN sys.assemblies AS asmblsp ON " +
				"asmblsp.assembly_id = amsp.assembly_id " +
			"LEFT OUTER JOIN sys.procedures AS spp ON " +
				"spp.object_id = sp.object_id " +
			"LEFT OUTER JOIN sys.types AS usrt ON " +
				"usrt.user_type_id = param.user_type_id " +
			"LEFT OUTER JOIN sys.schemas AS sparam ON " +
				"sparam.schema_id = usrt.schema_id " +
			"LEFT OUTER JOIN sys.types AS baset ON " +
				"(baset.user_type_id = param.system_type_id and " +
				"baset.user_type_id = baset.system_type_id) " +
			"WHERE sp.object_id" +
				"=object_id(?)";

		// Nanosecond start time passed to StringUtil.printTimingMessage after the streamed query.
		long startTime = System.nanoTime();

		// Accumulate parameters from streaming results
		final StringBuilder bodyBuilder = new StringBuilder();
		// Collects "@name TYPE" entries, each with " OUTPUT" when is_output is set,
		// comma-separated in the order the rows arrive.
		final StringBuilder inParamsBuilder = new StringBuilder();
		final AtomicBoolean hasInParams = new AtomicBoolean(false);
		// Holds the converted SQL type of the nameless row, which the code treats as the return
		// value; it stays null when no such row converts.
		final AtomicReference<String> outParamType = new AtomicReference<>();
		// Atomic holders give the callback mutable state; clrMetadata captures object-level
		// columns once, from the first row.
		final AtomicReference<Map<String, Object>> clrMetadata = new AtomicReference<>();
		// Distinguishes "object_id matched nothing" from "object found"; even a routine without
		// parameters produces one row through the left joins.
		final AtomicBoolean hasRows = new AtomicBoolean(false);

		Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database).query(
			new RawParameterizedSqlStatement(sql, fullyQualifiedName),
			rs -> {
				try {
					hasRows.set(true);

					// Extract metadata from first row
					String spName = rs.getString("sp_name");
					String schemaName = rs.getString("schema_name");
					String objectType = rs.getString("object_type");
					String assemblyName = rs.getString("AssemblyName");
					String className = rs.getString("ClassName");
					String methodName = rs.getString("MethodName");

					// Store CLR metadata on first row
					if (clrMetadata.get() == null) {
						Map<String, Object> metadata = new HashMap<>();
						metadata.put("sp_name", spName);
						metadata.put("schema_name", schemaName);
						metadata.put("object_type", objectType);
						metadata.put("AssemblyName", assemblyName);
						metadata.put("ClassName", className);
						metadata.put("MethodName", methodName);
						clrMetadata.set(metadata);
					}

					// Extract parameter details
					String paramName = rs.getString("name");
					String dataType = rs.getString("data_type");
					// getInt returns 0 for SQL NULL. The query already halves max_length for nchar
					// and nvarchar, so an nvarchar(50) parameter with max_length 100 arrives as
					// 50, and -1 passes through unchanged.
					int length = rs.getInt("length");
					int numericPrecision = rs.getInt("numeric_precision");
					int scale = rs.getInt("numeric_scale");
					boolean isOutput = rs.getBoolean("is_output");

					// Check if this is a return value (empty name) or parameter
					if (StringUtils.trimToNull(paramName) == null) {
						// Return value
						DataType dt = new DataType(dataType);
						// A row whose name is null or blank, including the single row of a routine
						// without parameters, takes this return-value branch.
						dt.setColumnSize(length);
						dt.setDecimalDigits(scale);
						LiquibaseDataType ldt = DataTypeFactory.getInstance().from(dt, database);
						// A type the factory cannot map is skipped, leaving no return type instead
						// of failing.
						if (ldt != null) {
							String finalType = ldt.toDatabaseDataType(database).toSql();
							// A length of -1 renders as NVARCHAR(-1); it is rewritten to the MAX
							// form that SQL Server accepts in a definition.
							if (finalType.equalsIgnoreCase("NVARCHAR(-1)")) {
								finalType = "NVARCHAR(MAX)";
							}
							outParamType.set(finalType);
						}
					} else {
						// Input/output parameter
						DataType dt = new DataType(dataType);
						dt.setColumnSize(length);
						dt.setDecimalDigits(scale);
						LiquibaseDataType ldt = DataTypeFactory.getInstance().from(dt, database);
						if (ldt != null) {
							String finalType = ldt.toDatabaseDataType(database).toSql();
							if (finalType.equalsIgnoreCase("NVARCHAR(-1)")) {
								finalType = "NVARCHAR(MAX)";
							}

							// The separator goes only before the second and later entries, giving
							// for example "@a INT, @b NVARCHAR(MAX) OUTPUT".
							if (hasInParams.get()) {
								inParamsBuilder.append(", ");
							}
							inParamsBuilder.append("@").append(paramName).append(" ").append(finalType);
							if (isOutput) {
								inParamsBuilder.append(" OUTPUT");
							}
							hasInParams.set(true);
						}
					}
				} catch (java.sql.SQLException e) {
					throw new RuntimeException("Error processing CLR parameter row", e);
				}
			}
		);

		long endTime = System.nanoTime();
		StringUtil.printTimingMessage(startTime, endTime, sql + " [STREAMING]", AbstractStoredDatabaseLogicSnapshotGenerator.class);

		// No rows means object_id found nothing; null here makes
		// performSnapshotAndBuildStoredObject drop the object.
		if (!hasRows.get()) {
			log.severe("Omitting " + getObjectType(database).toLowerCase() +
					" '" + example.getName() +
					"': OBJECT_BODY is null. Null OBJECT_BODY values are often due to permission issues");
			return null;
		}

		// Build CLR procedure/function definition from accumulated parameters
		Map<String, Object> metadata = clrMetadata.get();
		// The type code column is fixed width, so a value such as "P " is trimmed to "P" before
		// the switch matches it.
		String objectType = ((String)metadata.get("object_type")).trim();

		// "CREATE " is written first; on the cases that return null the builder is simply
		// discarded.
		bodyBuilder.append("CREATE ");
		switch (objectType) {
			// Reaching getCLRBody for type P means an ordinary procedure whose definition came
			// back empty, which is reported as encrypted and skipped.
			case "P":
				log.warning("Cannot read encrypted procedure body for '" + example.getName() + "'");
				return null;
			case "PC":
				bodyBuilder.append("PROCEDURE ");
				break;
			case "FS":
			case "FT":
			case "IF":
			case "AF":
				bodyBuilder.append("FUNCTION ");
				// The RETURNS TABLE columns of FT functions are not added here
				break;
			default:
				log.warning("Unknown CLR procedure type: " + objectType);
				return null;
		}

		// The object name is quoted through alwaysQuoteDatabaseObject with schema and name, with
		// no catalog.
		bodyBuilder.append(alwaysQuoteDatabaseObject(null, (String)metadata.get("schema_name"),
				(String)metadata.get("sp_name"), StoredDatabaseLogic.class, database));

		// Parentheses appear only when at least one parameter row converted, so a routine without
		// parameters gets none.
		if (hasInParams.get()) {
			bodyBuilder.append("(").append(inParamsBuilder.toString()).append(")");
		}

		if (outParamType.get() != null) {
			bodyBuilder.append(" RETURNS ").append(outParamType.get());
		}

		// Assembly, class and method are bracketed directly, not through quoteObject, for example
		// "AS EXTERNAL NAME [Asm].[Ns.Cls].[Run]".
		bodyBuilder.append(" AS EXTERNAL NAME ").append("[").
			append(metadata.get("AssemblyName")).append("].");
		bodyBuilder.append("[").append(metadata.get("ClassName")).append("].");
		bodyBuilder.append("[").append(metadata.get("MethodName")).append("]");

		return bodyBuilder.toString();
	}

	/**
	 * Builds the same kind of CLR statement as getCLRBody but from rows already collected as maps.
	 * The first map supplies the object-level columns, so clrParams must not be empty; get(0)
	 * throws IndexOutOfBoundsException on an empty list. For FT objects it also queries the result
	 * columns.
	 */
	private String getStoredLogicBody(StoredDatabaseLogic<?> example, Database database, List<Map<String, ?>> clrParams, Logger log) throws DatabaseException {
		Map<String, ?> clrObject = clrParams.get(0);
		String body = "CREATE ";
		String objectType;


		objectType = ((String) clrObject.get("object_type")).trim();
		switch (objectType) {
			case "P":
				log.warning("Cannot read encrypted procedure body for '" + example.getName() + "'");
				return null;
			case "PC":
				body += "PROCEDURE ";
				break;
			case "FS":
			case "FT":
			case "IF":
			case "AF":
				body += "FUNCTION ";

				// Table-valued results are listed from INFORMATION_SCHEMA.ROUTINE_COLUMNS, matched
				// by routine name and, when the example has one, by schema.
				if (objectType.equals("FT")) {
					// Table-valued functions list their result columns
					String sql = "SELECT COLUMN_NAME, IS_NULLABLE, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION FROM INFORMATION_SCHEMA.ROUTINE_COLUMNS WHERE TABLE_NAME = ?";

					StringBuilder tableColumnsBuilder = new StringBuilder();
					final AtomicBoolean hasTableColumns = new AtomicBoolean(false);

					// The two branches differ only in the extra TABLE_SCHEMA parameter; their row
					// callbacks are identical, so a change to one has to be copied to the other.
					if (example.getSchema() != null && example.getSchema().getName() != null) {
						sql = sql + " AND TABLE_SCHEMA=?";
						Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database).query(
							new RawParameterizedSqlStatement(sql, database.escapeStringForDatabase(example.getName()),
								database.escapeStringForDatabase(example.getSchema().getName())),
							rs -> {
								try {
									String columnName = rs.getString("COLUMN_NAME");
									String isNullable = rs.getString("IS_NULLABLE");
									String dataTypeName = rs.getString("DATA_TYPE");
									Object charMaxLength = rs.getObject("CHARACTER_MAXIMUM_LENGTH");
									Object numericPrecision = rs.getObject("NUMERIC_PRECISION");

									DataType dataType = new DataType(database.escapeDataTypeName(dataTypeName));
									// CHARACTER_MAXIMUM_LENGTH is null for non-character types,
									// which leaves the column size null.
									dataType.setColumnSize((Integer) charMaxLength);
									// NUMERIC_PRECISION, when present, is used as the decimal
									// digits of the type.
									if (numericPrecision != null) {
										dataType.setDecimalDigits(((Number) numericPrecision).intValue());
									}

									String finalType = DataTypeFactory.getInstance().from(dataType, database).toDatabaseDataType(database).toSql();
									if (finalType.equalsIgnoreCase("NVARCHAR(-1)")) {
										finalType = "NVARCHAR(MAX)";
									}

									if (hasTableColumns.get()) {
										tableColumnsBuilder.append(", ");
									}
									tableColumnsBuilder.append(alwaysQuoteDatabaseObject(null, null, columnName, Column.class, database))
										.append(" ").append(finalType).append(" ")
										.append(isNullable.equals("YES") ? "NULL" : "NOT NULL");
									hasTableColumns.set(true);
								} catch (java.sql.SQLException e) {
									throw new RuntimeException("Error processing function table column row", e);
								}
							}
						);
					} else {
						Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database).query(
							new RawParameterizedSqlStatement(sql, database.escapeStringForDatabase(example.getName())),
							rs -> {
								try {
									String columnName = rs.getString("COLUMN_NAME");
									String isNullable = rs.getString("IS_NULLABLE");
									String dataTypeName = rs.getString("DATA_TYPE");
									Object charMaxLength = rs.getObject("CHARACTER_MAXIMUM_LENGTH");
									Object numericPrecision = rs.getObject("NUMERIC_PRECISION");

									DataType dataType = new DataType(database.escapeDataTypeName(dataTypeName));
									dataType.setColumnSize((Integer) charMaxLength);
									if (numericPrecision != null) {
										dataType.setDecimalDigits(((Number) numericPrecision).intValue());
									}

									String finalType = DataTypeFactory.getInstance().from(dataType, database).toDatabaseDataType(database).toSql();
									if (finalType.equalsIgnoreCase("NVARCHAR(-1)")) {
										finalType = "NVARCHAR(MAX)";
									}

									if (hasTableColumns.get()) {
										tableColumnsBuilder.append(", ");
									}
									tableColumnsBuilder.append(alwaysQuoteDatabaseObject(null, null, columnName, Column.class, database))
										.append(" ").append(finalType).append(" ")
										.append(isNullable.equals("YES") ? "NULL" : "NOT NULL");
									hasTableColumns.set(true);
								} catch (java.sql.SQLException e) {
									throw new RuntimeException("Error processing function table column row", e);
								}
							}
						);
					}

					// The RETURNS TABLE clause is added only when at least one column row was
					// read.
					if (hasTableColumns.get()) {
						body += " RETURNS TABLE (" + tableColumnsBuilder.toString() + ")";
					}
				}
				break;
			default:
				log.warning("Unknown CLR procedure type: " + objectType);
				return null;
		}
		// Procedure/function name
		body += alwaysQuoteDatabaseObject(null, (String) clrObject.get
			("schema_name"), (String) clrObject.get("sp_name"),
			StoredDatabaseLogic.class, database);

		// Arguments
		Map<String, ?> outParam = null;
		List<Map<String, ?>> inParams = new ArrayList<>();
		// Splits the rows into the nameless return row and the named parameters, and stores a
		// converted FINAL_DATA_TYPE in each map along the way.
		outParam = getParameters(database, clrParams, outParam, inParams);

		// getDataTypeString renders each parameter as name, FINAL_DATA_TYPE and an optional
		// OUTPUT, joined with ", ".
		String dataTypeString = StringUtil.join(
			inParams, ", ", AbstractStoredDatabaseLogicSnapshotGenerator::getDataTypeString);
		if (StringUtils.isNotEmpty(dataTypeString)) {
			body += "(";
			body += dataTypeString;
			body += ")";
		}

		if (outParam != null) {
			// The RETURNS clause uses the raw data_type of the nameless row, not the converted
			// FINAL_DATA_TYPE stored by getParameters.
			Object dataType = outParam.get("data_type");
			if (dataType != null) {
				body += " RETURNS " + dataType;
			}
		}

		// EXTERNAL NAME
		body += " AS EXTERNAL NAME " + alwaysQuoteDatabaseObject((String) clrObject.get
			("AssemblyName"), (String) clrObject.get("ClassName"),
			(String) clrObject.get("MethodName"), StoredDatabaseLogic.class, database);
		return body;
	}

	private static String getDataTypeString(Map param) {
		Object paramName = param.get("name");
		if (paramName == null) {
			return null;
		}
		return paramName +
			" " +
			param.get("FINAL_DATA_TYPE") +
			((Boolean) param.get("is_output") ? " OUTPUT" : "");
	}

	/**
	 * Mutates the given maps by adding FINAL_DATA_TYPE and appends the named ones to inParams.
	 * When several rows have no name, the last one is returned as the out parameter. length and
	 * scale must be Integer values or null, because of the casts.
	 */
	private static Map<String, ?> getParameters(Database database, List<Map<String, ?>> clrParams, Map<String, ?> outParam, List<Map<String, ?>> inParams) {
		for (Map param : clrParams) {
			String paramName = (String) param.get("name");
			if (StringUtils.trimToNull(paramName) == null) {
				outParam = param;
			} else {
				inParams.add(param);
			}
			DataType dataType = new DataType((String) param.get("data_type"));
			dataType.setColumnSize((Integer) param.get("length"));
			dataType.setDecimalDigits((Integer) param.get("scale"));
			LiquibaseDataType liquibaseDataType = DataTypeFactory.getInstance().from(dataType, database);
			if (liquibaseDataType != null) {
				String finalType = liquibaseDataType.toDatabaseDataType(database).toSql();
				if (finalType.equalsIgnoreCase("NVARCHAR(-1)")) {
					finalType = "NVARCHAR(MAX)";
				}
				param.put("FINAL_DATA_TYPE", finalType);
			}
		}
		return outParam;
	}

	/**
	 * Unchecked cast with no copying and no element check; a list with other element types fails
	 * only later, where its elements are used.
	 */
	@SuppressWarnings("unchecked")
	protected List<Map<String, ?>> castToListOfMaps(Object genericList) {
		return (List<Map<String, ?>>) genericList;
	}

	/**
	 * Builds the single-object query. If the version cannot be read it stays 0, which sends DB2 to
	 * the catalog-view branch.
	 */
	protected String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) throws DatabaseException {
		int majorVersion = 0;
		try {
			majorVersion = database.getDatabaseMajorVersion();
		} catch (DatabaseException e) {
			// the version stays 0
		}
		// Only OracleDatabase and DB2 at version 10 or later skip this block and use the shared
		// ALL_OBJECTS query below. DB2 9, DB2 with an unreadable version, SQL Server and
		// EnterpriseDB take the branches here.
		if ((!(database instanceof OracleDatabase)) && ((majorVersion < 10) || (!(database instanceof DB2Database)))) {
			if (database instanceof DB2Database) {
				// Maps the subclass type string to a routine type code: "function" to F,
				// "procedure" to P, and anything else throws.
				String type = this.getObjectType(database).toLowerCase();
				String sqlType;
				if (type.equals("function")) {
					sqlType = "F";
				} else if (type.equals("procedure")) {
					sqlType = "P";
				} else {
					throw new UnexpectedLiquibaseException("Unknown type: " + type);
				}

				// The schema is matched through the example schema's catalog name after
				// correctObjectName.
				return "select routinename from syscat.routines where " +
						"routinetype = '" + sqlType + "' and " +
						"routineschema=" + "'" + database.escapeStringForDatabase(database.correctObjectName(example.getSchema().getCatalogName(), Catalog.class)) + "'";
			} else if (database instanceof MSSQLDatabase) {
				// The same schema-qualified name is resolved with object_id to pick the
				// sys.sql_modules row that holds the definition.
				String fullyQualifiedName = example.getName();
				if (example.getSchema() != null) {
					fullyQualifiedName = example.getSchema().getName() + "." + fullyQualifiedName;
				}
				// The status column is the constant 'VALID'. A null definition from the left join
				// leaves the body empty, which triggers the CLR fallback in
				// performSnapshotAndBuildStoredObject.
				return "select " +
						"ROUTINE_CATALOG AS OBJECT_CATALOG, " +
						"ROUTINE_SCHEMA AS OBJECT_SCHEMA, " +
						"ROUTINE_NAME AS " + OBJECT_NAME_FIELD + ", " +
						"sql_modules.definition AS " + OBJECT_BODY_FIELD + ", " +
						"'VALID' as " + STATUS_FIELD + ", " +
						"uses_quoted_identifier " +
						"FROM " + database.escapeTableName(example.getSchema().getCatalogName(), "information_schema", "routines") + " " +
						"LEFT OUTER JOIN sys.sql_modules on object_id=object_id('" + database.escapeStringForDatabase(fullyQualifiedName) + "') " +
						"where routine_type = '" + this.getObjectType(database) + "' AND " +
						"ROUTINE_SCHEMA='" + database.escapeStringForDatabase(example.getSchema().getName()) + "' AND " +
						"ROUTINE_NAME='" + database.escapeStringForDatabase(example.getName()) + "' ";
			} else if (database instanceof EnterpriseDBDatabase) {
				// Filters on all_objects.schema_name using the upper-cased schema name.
				String sql = "select OBJECT_NAME, STATUS, ALL_SOURCE.TEXT AS OBJECT_BODY from ALL_OBJECTS " +
					"left outer join ALL_SOURCE on " +
					"object_name=name and " +
					"object_type=type and " +
					"all_source.owner=all_objects.owner " +
					"where " +
					"object_type='" + getObjectType(database) + "' and " +
					"object_name='" + database.escapeStringForDatabase(database.correctObjectName(example.getName(), StoredDatabaseLogic.class)) + "' and " +
					"all_objects.schema_name ='" + database.escapeStringForDatabase(database.correctObjectName(example.getSchema().getName().toUpperCase(), Catalog.class)) + "'";

				return sql;
			} else {
				// Any other database that reaches this block throws UnexpectedLiquibaseException.
				throw new UnexpectedLiquibaseException("Unsupported database type: " + database.getShortName());
			}
		}

		// The join and filter columns switch by database. Oracle gives
		// "all_source.owner=all_objects.owner ... all_objects.owner='X'". DB2 gives
		// "all_source.schema=all_objects.object_schema ... all_objects.object_schema='X'". Only
		// these two databases reach this point, so each mixed choice stays consistent.
		String sql = "select " + OBJECT_NAME_FIELD + ", " + STATUS_FIELD + ", " +
				"TEXT AS " + OBJECT_BODY_FIELD + " from ALL_OBJECTS " +
				"left outer join ALL_SOURCE on " +
				"object_name=name and " +
				"object_type=type and " +
				"all_source." + (database instanceof DB2Database ? "schema" : "owner") + "=all_objects." + (database instanceof OracleDatabase ? "owner " : "object_schema ") +
				"where " +
				"object_type='" + this.getObjectType(database) + "' and " +
				"object_name='" + database.escapeStringForDatabase(database.correctObjectName(example.getName(), StoredDatabaseLogic.class)) + "' and " +
				"all_objects." + (database instanceof DB2Database ? "object_schema" : "owner") + "='" + database.escapeStringForDatabase(database.correctObjectName(example.getSchema().getCatalogName(), Catalog.class)) + "'";
		if (database instanceof OracleDatabase) {
			// Orders source lines so the row-by-row concatenation in
			// performSnapshotAndBuildStoredObject rebuilds the text in order.
			sql += " order by ALL_SOURCE.LINE";
		}
		return sql;
	}

	/**
	 * Builds the schema-wide query used by addTo. Only the Oracle and SQL Server variants select
	 * body text; the others return names, and for EnterpriseDB the status as well, with the bodies
	 * filled in later per object.
	 */
	protected String getAddToSql(Schema schema, Database database) throws DatabaseException {
		if (database instanceof OracleDatabase) {
			// Ordering by LINE across the whole schema interleaves objects, but addTo groups rows
			// by name, so each object's lines stay in order.
			return "select OBJECT_NAME, STATUS, TEXT AS OBJECT_BODY from ALL_OBJECTS " +
					"left outer join ALL_SOURCE on " +
					"object_name=name and " +
					"object_type=type and " +
					"all_source.owner=all_objects.owner " +
					"where " +
					"object_type='" + this.getObjectType(database) + "' and " +
					"all_objects.owner='" + database.escapeStringForDatabase(database.correctObjectName(schema.getCatalogName(), Catalog.class)) + "' " +
					"order by ALL_SOURCE.LINE";
		} else if (database instanceof DB2Database) {
			// A failure to read the version is ignored, and the catalog-view query below is used.
			try{
				// DB2 >= 10 supports Oracle compatibility
				if(database.getDatabaseMajorVersion() >= 10) {
					return "select object_name from all_objects where object_type='" + this.getObjectType(database) + "' and " +
						"object_schema='" + database.escapeStringForDatabase(database.correctObjectName(schema.getCatalogName(), Catalog.class)) + "'";
				}
			} catch(DatabaseException e){
				// fall back to the catalog view query
			}
			String type = this.getObjectType(database).toLowerCase();
			String sqlType;
			if (type.equals("function")) {
				sqlType = "F";
			} else if (type.equals("procedure")) {
				sqlType = "P";
			} else {
				throw new UnexpectedLiquibaseException("Unknown type: " + type);
			}
			return "select routinename from syscat.routines where " +
				"routinetype = '" + sqlType + "' and " +
				"routineschema=" + "'" + database.escapeStringForDatabase(database.correctObjectName(schema.getCatalogName(), Catalog.class)) + "'";
		} else if (database instanceof MySQLDatabase) {
			return "select ROUTINE_NAME AS " + OBJECT_NAME_FIELD + " FROM information_schema.routines where routine_type = '" + this.getObjectType(database) + "' AND " + "ROUTINE_SCHEMA='" + database.escapeStringForDatabase(schema.getCatalogName()) + "' ";
		} else if (database instanceof MSSQLDatabase) {
			// Definitions are joined by object name and schema rather than by object_id, so one
			// query covers every routine in the schema.
			return "select " +
					"ROUTINE_CATALOG AS OBJECT_CATALOG, " +
					"ROUTINE_SCHEMA AS OBJECT_SCHEMA, " +
					"ROUTINE_NAME AS " + OBJECT_NAME_FIELD + ", " +
					"sql_modules.definition AS " + OBJECT_BODY_FIELD + ", " +
					"'VALID' as " + STATUS_FIELD + ", " +
					"uses_quoted_identifier " +
					"FROM " + database.escapeTableName(schema.getCatalogName(), "INFORMATION_SCHEMA", "ROUTINES") + " " +
					"LEFT OUTER JOIN sys.sql_modules on object_name(object_id)=SPECIFIC_NAME " +
					"AND object_schema_name(object_id)=SPECIFIC_SCHEMA " +
					"where routine_type = '" + this.getObjectType(database) + "' AND " +
					"ROUTINE_SCHEMA='" + database.escapeStringForDatabase(schema.getName()) + "'";
		} else if (database instanceof EnterpriseDBDatabase) {
			// Selects names and statuses only; the schema name is upper-cased before escaping.
			String sql = "select OBJECT_NAME, STATUS from ALL_OBJECTS " +
					"left outer join ALL_SOURCE on " +
					"object_name=name and " +
					"object_type=type and " +
					"all_source.owner=all_objects.owner " +
					"where " +
					"object_type='" + this.getObjectType(database) + "' and " +
					"all_objects.schema_name='" + database.escapeStringForDatabase(schema.getName().toUpperCase()) + "' " +
					"order by ALL_SOURCE.LINE";

			return sql;
		} else {
			throw new UnexpectedLiquibaseException("Unsupported database type: " + database.getShortName() + " for " + this.getClass().getName());
		}
	}

	/**
	 * Type string placed in the queries, such as a routine type; it must match the catalog values
	 * of the database in use.
	 */
	protected abstract String getObjectType(Database database);

	/**
	 * Must return a new, empty object on each call, because addTo and
	 * performSnapshotAndBuildStoredObject fill it in place.
	 */
	protected abstract StoredDatabaseLogic<?> createReturnObject();

	/**
	 * Bulk snapshot of the stored logic objects of a schema, processing rows as they arrive.
	 * On Oracle and MSSQL the bodies are read as well and the objects are marked complete;
	 * elsewhere only the names are read.
	 */
	@Override
	protected void addTo(DatabaseObject foundObject, DatabaseSnapshot
		snapshot) throws DatabaseException {
		// Only schemas receive stored logic; any other found object is ignored.
		if (!(foundObject instanceof Schema)) {
			return;
		}

		Schema schema = (Schema) foundObject;
		Database database = snapshot.getDatabase();
		Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

		Boolean valid = null;

		if ((database instanceof OracleDatabase) || (database instanceof MSSQLDatabase)) {
			// Groups the rows by object name. HashMap order is undefined, so objects are added to
			// the schema in no fixed order.
			final Map<String, StoredDatabaseLogic> objectByName = new HashMap<>();
			Boolean[] validRef = {valid}; // Use array to allow modification in lambda

			queryForListStreaming(snapshot, schema, executor, rs -> {
				String name = rs.getString(OBJECT_NAME_FIELD);
				// validRef is shared across all rows of the schema. On Oracle it is overwritten by
				// every row, so a new object takes the status of its first row. Elsewhere the
				// first row's status is kept for every object.
				validRef[0] = determineValidity(rs, database, validRef[0]);
				String objectBody = rs.getString(OBJECT_BODY_FIELD);
				// The first row creates the object with its body; each later row with the same
				// name appends one more line.
				setupObjectStreaming(rs, objectByName, name, schema, validRef[0], objectBody, database);
			});

			// Post-process and add objects to schema
			for (StoredDatabaseLogic obj : objectByName.values()) {
				// Only objects with non-blank bodies get the CREATE prefix and the completion tag;
				// the rest are added untagged and are queried one by one in snapshotObject.
				if (StringUtil.trimToNull(obj.getBody()) != null) {
					if ((database instanceof OracleDatabase) || (database instanceof EnterpriseDBDatabase)) {
						obj.setBody("CREATE OR REPLACE " + StringUtil.trimToEmpty(StringUtil.trimToEmpty(obj.getBody().replace("\r\n", "\n").replace("\r", "\n"))));
					} else if (database instanceof MSSQLDatabase) {
						String upperCase = StringUtil.stripComments(obj.getBody()).trim().toUpperCase();
						// Also accepts a body that starts with ";\nCREATE" after comments are
						// stripped; any other start is prefixed with "CREATE ".
						if (!upperCase.startsWith("CREATE") && !upperCase.startsWith(";\nCREATE")) {
							obj.setBody("CREATE " + StringUtil.trimToEmpty(obj.getBody()));
						}
					}

					// Mark as complete so snapshotObject won't reload
					obj.setAttribute("liquibaseComplete", true);
				}

				// Every grouped object is added to the schema, whether tagged or not.
				schema.addDatabaseObject(obj);
			}
		} else {
			queryForListStreaming(snapshot, schema, executor, rs -> {
				// Name-only path: each row yields a bare object whose body is read later by
				// snapshotObject; objects the database reports as system objects are skipped.
				StoredDatabaseLogic object = this.createReturnObject().setName(rs.getString(OBJECT_NAME_FIELD)).setSchema(schema);
				if (!database.isSystemObject(object)) {
					schema.addDatabaseObject(object);
				}
			});
		}
	}

	/**
	 * Map-row counterpart of setupObjectStreaming with the same grouping by name. It reads the
	 * upper-case key USES_QUOTED_IDENTIFIER from the row map.
	 */
	private void setupObject(Map<String, ?> row, Map<String, StoredDatabaseLogic> objectByName, String name, Schema schema, Boolean valid, String objectBody, Database database) {
		StoredDatabaseLogic object = objectByName.get(name);
		if (object == null) {
			object = this.createReturnObject()
					.setSchema(schema)
					.setName(name)
					.setValid(valid)
					.setBody(objectBody);
			if (database instanceof MSSQLDatabase) {
				object.setAttribute(USES_QUOTED_IDENTIFIER, row.get("USES_QUOTED_IDENTIFIER"));
			}
			objectByName.put(name, object);
		} else {
			object.setBody(object.getBody() + objectBody.replaceFirst("\\r?\\n$", "") + "\n");
		}
	}

	/**
	 * On Oracle each row's STATUS decides the flag; elsewhere the first non-null result is kept.
	 * The row must contain STATUS, because equals is called on the value.
	 */
	private static Boolean determineValidity(Map<String, ?> row, Database database, Boolean valid) {
		// Oracle will always have STATUS field but could be INVALID
		if (database instanceof OracleDatabase) {
			valid = row.get(STATUS_FIELD).equals("VALID");
		}
		// Elsewhere the status of the first row is kept
		else if (valid == null) {
			valid = row.get(STATUS_FIELD).equals("VALID");
		}
		return valid;
	}

	/**
	 * Functional interface for processing rows from streaming queries
	 */
	@FunctionalInterface
	private interface RowProcessor {
		/**
		 * Unlike the executor's row callback, this callback may throw SQLException;
		 * queryForListStreaming does the wrapping.
		 */
		void processRow(ResultSet rs) throws SQLException;
	}

	/**
	 * Streaming version of queryForList.
	 * Hands each row to the processor instead of collecting all rows in a list.
	 *
	 * @param snapshot The database snapshot
	 * @param schema The schema to query
	 * @param executor The executor for query execution
	 * @param rowProcessor Callback to process each row during streaming
	 * @throws DatabaseException if query fails
	 */
	protected void queryForListStreaming(
			DatabaseSnapshot snapshot,
			Schema schema,
			Executor executor,
			RowProcessor rowProcessor) throws DatabaseException {
		// SQL errors inside a row callback are wrapped in RuntimeException. If the executor lets
		// that exception through, the catch below turns it back into a DatabaseException.
		try {
			String objectType = getObjectType(snapshot.getDatabase());
			Scope.getCurrentScope().getLog(AbstractStoredDatabaseLogicSnapshotGenerator.class).
					fine("Executing STREAMING snapshot for " + objectType + " objects");
			String sql = getAddToSql(schema, snapshot.getDatabase());

			final long startTime = System.nanoTime();

			executor.query(new RawParameterizedSqlStatement(sql), rs -> {
				try {
					rowProcessor.processRow(rs);
				} catch (java.sql.SQLException e) {
					throw new RuntimeException("Error processing row in streaming query", e);
				}
			});

			final long endTime = System.nanoTime();
			StringUtil.printTimingMessage(startTime, endTime, sql + " [STREAMING]", AbstractStoredDatabaseLogicSnapshotGenerator.class);
		} catch (DatabaseException e) {
			// Handle Oracle compatibility errors for DB2
			if (snapshot.getDatabase() instanceof DB2Database) {
				// On DB2, a failing query from the package generators is taken to mean that Oracle
				// compatibility is off; the method returns and the schema gets no such objects.
				if ((this instanceof PackageSnapshotGenerator) || (this instanceof PackageBodySnapshotGenerator)) {
					Scope.getCurrentScope().getLog(getClass()).info("Error querying PACKAGE and/or PACKAGE BODY. Assuming Oracle compatibility not enabled: " + e.getMessage());
					return;
				}
			}
			throw e;
		} catch (RuntimeException e) {
			// Unwrap SQLException wrapped by RuntimeException
			if (e.getCause() instanceof java.sql.SQLException) {
				// Only a RuntimeException caused by SQLException is converted; any other
				// RuntimeException is rethrown unchanged.
				throw new DatabaseException("Error in streaming query processing", e.getCause());
			}
			throw e;
		}
	}

	/**
	 * Streaming version of setupObject - builds object incrementally
	 */
	private void setupObjectStreaming(ResultSet rs, Map<String, StoredDatabaseLogic> objectByName, String name, Schema schema,
			Boolean valid, String objectBody, Database database) throws java.sql.SQLException {
		// Creates the object on the first row of a name and appends on later rows. JDBC column
		// labels are matched without regard to case, so the lower-case alias
		// uses_quoted_identifier is found here.
		StoredDatabaseLogic object = objectByName.get(name);
		if (object == null) {
			object = this.createReturnObject()
					.setSchema(schema)
					.setName(name)
					.setValid(valid)
					.setBody(objectBody);
			if (database instanceof MSSQLDatabase) {
				Object usesQuotedIdentifier = rs.getObject("USES_QUOTED_IDENTIFIER");
				object.setAttribute(USES_QUOTED_IDENTIFIER, usesQuotedIdentifier);
			}
			objectByName.put(name, object);
		} else {
			// The first row's body is stored as it is, and later rows lose one trailing break and
			// gain "\n". Rows "A\n", "B\r\n", "C" give "A\nB\nC\n".
			StringBuilder bodyBuilder = new StringBuilder(object.getBody());
			bodyBuilder.append(objectBody.replaceFirst("\\r?\\n$", "")).append("\n");
			object.setBody(bodyBuilder.toString());
		}
	}

	/**
	 * Streaming version of determineValidity
	 */
	private static Boolean determineValidity(ResultSet rs, Database database, Boolean valid) throws java.sql.SQLException {
		// Same rule as the map version, but null-safe, because the constant is the receiver of
		// equals.
		if (database instanceof OracleDatabase) {
			valid = "VALID".equals(rs.getString(STATUS_FIELD));
		} else if (valid == null) {
			valid = "VALID".equals(rs.getString(STATUS_FIELD));
		}
		return valid;
	}

	/**
	 * Runs the bulk query and returns all rows at once.
	 * {@link #queryForListStreaming} processes the rows one at a time instead.
	 */
	protected List<Map<String, ?>> queryForList(DatabaseSnapshot snapshot, Schema schema, Executor executor) throws DatabaseException {
		// Collects the whole result as a list of row maps instead of streaming it; the same DB2
		// package case returns an empty list instead of rethrowing.
		try {
			String objectType = getObjectType(snapshot.getDatabase());
			String sql = getAddToSql(schema, snapshot.getDatabase());
			Scope.getCurrentScope().getLog(AbstractStoredDatabaseLogicSnapshotGenerator.class).
					fine("Executing snapshot for " + objectType + " objects");

			final long startTime = System.nanoTime();
			List<?> alist = executor.queryForList(new RawParameterizedSqlStatement(sql));
			final long endTime = System.nanoTime();
			StringUtil.printTimingMessage(startTime, endTime, sql, AbstractStoredDatabaseLogicSnapshotGenerator.class);
			// Unchecked cast of the executor's list; the elements are not checked here.
			return (List<Map<String, ?>>) alist;
		} catch (DatabaseException e) {
			if (snapshot.getDatabase() instanceof DB2Database) {
				if (this instanceof PackageSnapshotGenerator || this instanceof PackageBodySnapshotGenerator) {
					Scope.getCurrentScope().getLog(getClass()).info("Error querying PACKAGE and/or PACKAGE BODY. Assuming Oracle compatibility not enabled: " + e.getMessage());
					return new ArrayList<Map<String, ?>>();
				}
			}
			throw e;
		}
	}

	/**
	 * Builds a dotted name in which every part is quoted through quoteObject on JDBC databases,
	 * regardless of whether quoting is needed. Other databases fall back to escapeObjectName. A
	 * null object name gives null.
	 */
	protected String alwaysQuoteDatabaseObject(String catalogName, String schemaName, String objectName, Class<? extends DatabaseObject> type, Database database) {
		if (objectName == null) {
			return null;
		}
		if (!(database instanceof AbstractJdbcDatabase)) {
			return database.escapeObjectName(catalogName, schemaName, objectName, type);
		}
		String returnName = ((AbstractJdbcDatabase) database).quoteObject(objectName, type);
		// The catalog is used only when a schema is given, so ("A", null, "p") yields just the
		// quoted p, while ("A", "B", "C") yields all three quoted parts joined by dots.
		if (schemaName == null) {
			return returnName;
		}
		returnName = ((AbstractJdbcDatabase) database).quoteObject(schemaName, Schema.class) + "." + returnName;
		if (catalogName == null) {
			return returnName;
		}
		return ((AbstractJdbcDatabase) database).quoteObject(catalogName, Catalog.class) + "." + returnName;
	}
}
