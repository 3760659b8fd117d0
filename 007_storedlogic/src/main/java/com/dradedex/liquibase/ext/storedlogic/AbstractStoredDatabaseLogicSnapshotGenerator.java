/*
 * Builds Liquibase snapshot objects for stored routines by querying each supported database's
 * catalog views and joining the returned source rows into one body. It has two entry paths. addTo
 * runs once per schema with the listing query from getAddToSql. For Oracle and SQL Server it
 * already assembles full bodies and marks them "liquibaseComplete"; for other databases it adds
 * name-only objects. snapshotObject then either returns a marked object as is, or runs the
 * per-object query from getSnapshotObjectSql through performSnapshotAndBuildStoredObject.
 * Subclasses supply the object type text and the empty result object, and SQL Server objects
 * without readable source are rebuilt from assembly metadata in getCLRBody.
 */
package com.dradedex.liquibase.ext.storedlogic;

import com.dradedex.liquibase.ext.storedlogic.config.StoredLogicConfiguration;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.PackageBodySnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.PackageSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.storedproc.Db2ZosExternalRoutineGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.datatype.DataTypeFactory;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.Scope;
import liquibase.Scope;
import liquibase.logging.Logger;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.jvm.JdbcSnapshotGenerator;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Column;
import liquibase.structure.core.DataType;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.StringUtil;

public abstract class AbstractStoredDatabaseLogicSnapshotGenerator extends JdbcSnapshotGenerator {

    /**
     * Column aliases shared by every query below, so rows from different databases are read with
     * the same map keys; rows are read back with these upper-case keys.
     */
    protected static final String OBJECT_BODY_FIELD = "OBJECT_BODY";
    protected static final String OBJECT_NAME_FIELD = "OBJECT_NAME";
    protected static final String OBJECT_ARG_FIELD = "OBJECT_ARG";
    protected static final String STATUS_FIELD = "STATUS";

    protected static final String TYPE_FIELD = "TYPE";
    protected static final String ORDER_FIELD = "ORDER";

    protected static final String DROP_NAME = "DROP_NAME";
    /**
     * Attribute key under which the SQL Server uses_quoted_identifier value of a routine is copied
     * onto the snapshot object, from the row key "USES_QUOTED_IDENTIFIER".
     */
    public static final String USES_QUOTED_IDENTIFIER = "usesQuotedIdentifier";

    /**
     * Kept because isExcluded matches the configured exclusion suffixes against the class name of
     * this object type.
     */
    private Class<? extends DatabaseObject> localDefaultFor;

    public AbstractStoredDatabaseLogicSnapshotGenerator(Class<? extends DatabaseObject> defaultFor,
            Class<? extends DatabaseObject>[] addsTo) {
        super(defaultFor, addsTo);
        this.localDefaultFor = defaultFor;
    }

    /**
     * Only Oracle, MySQL, SQL Server, the DB2 family and PostgreSQL get the parent's priority; any
     * other database gets PRIORITY_NONE, so this generator is not chosen for it.
     */
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (database instanceof OracleDatabase ||
            database instanceof MySQLDatabase ||
            database instanceof MSSQLDatabase ||
            database instanceof AbstractDb2Database ||
            database instanceof PostgresDatabase){
            return super.getPriority(objectType, database);
        }
        return PRIORITY_NONE;
    }

    /**
     * The include filter runs first, so an excluded routine yields null even if addTo already
     * built it completely.
     */
    @Override
    protected DatabaseObject snapshotObject(DatabaseObject databaseObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        Database database = snapshot.getDatabase();
        StoredDatabaseLogic<?> storedDatabaseLogicExample = (StoredDatabaseLogic) databaseObject;

        if (!shouldInclude((StoredDatabaseLogic) databaseObject, database)) {
            return null;
        }

        // addTo sets this flag once it has assembled the full body from the listing query; the
        // flag is cleared so it does not stay on the returned object, and no second query is run.
        if (databaseObject.getAttribute("liquibaseComplete", false)) {
            databaseObject.setAttribute("liquibaseComplete", null);
            return databaseObject;
        }

        return performSnapshotAndBuildStoredObject(database, storedDatabaseLogicExample);
    }

    /**
     * Each result row carries one piece of source (for Oracle, one ALL_SOURCE line in LINE order),
     * and the pieces are joined in row order. Name and validity come from the first row only.
     * Example: rows "PROCEDURE P IS\r\n" and "BEGIN NULL; END;" become "PROCEDURE P IS\nBEGIN
     * NULL; END;" after newline handling and trimming, then "CREATE OR REPLACE PROCEDURE P IS..."
     * on Oracle.
     */
    protected StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database,
            StoredDatabaseLogic<?> storedDatabaseLogicExample) throws DatabaseException {
        String sql = getSnapshotObjectSql(storedDatabaseLogicExample, database);

        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

        List<Map<String, ?>> rs = castToListOfMaps(executor.queryForList(new RawSqlStatement(sql)));

        StringBuilder body = new StringBuilder();
        String name = null;
        Boolean valid = null;
        for (Map<String, ?> row : rs) {
            if (name == null) {
                name = (String) row.get(OBJECT_NAME_FIELD);
            }
            if (valid == null) {
                valid = "VALID".equals(row.get(STATUS_FIELD));
            }
            String objectBody = (String) row.get(OBJECT_BODY_FIELD);
            // On DB2 for z/OS an empty or null body is treated as an external routine, and its
            // text is generated from the routine metadata instead of being read.
            if (StringUtil.isEmpty(objectBody) && (database instanceof Db2zDatabase)) {
            	body.append(new Db2ZosExternalRoutineGenerator(storedDatabaseLogicExample, database).generateRoutineBody());
            } else if (objectBody == null) {
                objectBody = (database instanceof MSSQLDatabase) ? getCLRBody(storedDatabaseLogicExample, database) : null;
                if (objectBody == null) { //nothing to do
                    return null;
                }
            }
            if (objectBody != null) {
                // Removes at most one trailing LF or CRLF and then adds a single LF, so each row
                // ends with exactly one newline and rows that already end in a line break don't
                // produce blank lines.
                body.append(objectBody.replaceFirst("\\r?\\n$", "")).append("\n");
            }
        }
        // Normalises CRLF and lone CR to LF and trims surrounding whitespace, so bodies compare
        // the same whatever line endings the server returned.
        body = new StringBuilder(StringUtil.trimToEmpty(StringUtil.trimToEmpty(body.toString().replaceAll("\r\n", "\n").replaceAll("\r", "\n"))));

        if (database instanceof MSSQLDatabase) {
            body = new StringBuilder(StringUtil.trimToEmpty(body.toString()));
            // Stored Logic has "CREATE " prefix but MSSQL doesn't so check if its missing
            if (!StringUtil.stripComments(body.toString()).trim().toUpperCase().startsWith("CREATE")) {
                body.insert(0, "CREATE ");
            }
        }
        if (database instanceof OracleDatabase) {
            // Oracle source text starts at the object kind, without CREATE, so this prefix turns
            // the body into a runnable statement.
            body.insert(0, "CREATE OR REPLACE ");
        }
        // The schema comes from the example object, not from the rows. With zero rows, name and
        // valid stay null and the body is empty.
        StoredDatabaseLogic storedDatabaseLogic = createReturnObject()
                .setSchema(storedDatabaseLogicExample.getSchema())
                .setName(name)
                .setValid(valid)
                .setBody(body.toString());
        // Guarded by the empty check because the flag is read from the first row.
        if (!rs.isEmpty() && database instanceof MSSQLDatabase) {
            storedDatabaseLogic.setAttribute(USES_QUOTED_IDENTIFIER, rs.get(0).get("USES_QUOTED_IDENTIFIER"));
        }
        return storedDatabaseLogic;
    }

    // Allow subclasses to exclude certain objects
    protected boolean shouldInclude(StoredDatabaseLogic returnObject, Database database) {
        // A single routine name, compared case-insensitively, is left out of snapshots and every
        // other name is included; getName() must not be null here.
        if (!returnObject.getName().equalsIgnoreCase("dradedex_compress")) {
            return true;
        }
     
        return false;
    }

    // CLR bodies must be generated rather than reading the ALL_SOURCE table
    protected String getCLRBody(StoredDatabaseLogic<?> example, Database database) throws DatabaseException {
        // Rebuilds a "CREATE FUNCTION/PROCEDURE ... AS EXTERNAL NAME ..." statement from SQL
        // Server catalog views. The query returns one row per parameter because of the left join,
        // or a single row with null parameter columns when the routine has none. The result
        // columns are then read back with upper-case keys such as OBJECT_TYPE and SP_NAME.
        Logger log = Scope.getCurrentScope().getLog(AbstractStoredDatabaseLogicSnapshotGenerator.class);
        String fullyQualifiedName = example.getName();
        if (example.getSchema() != null) {
            fullyQualifiedName = example.getSchema().getName() + "." + fullyQualifiedName;
        }
        List<Map<String, ?>> functionTableColumns = null;
        // The schema-qualified name is resolved through object_id() and is escaped before it is
        // placed inside the quoted literal.
        List<Map<String, ?>> clrParams = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                .queryForList(new RawSqlStatement(
                     "SELECT sp.name AS [sp_name], schema_name(sp.schema_id) as schema_name, sp.type as object_type, case when amsp.object_id is null then N'''' else asmblsp.name end AS [AssemblyName], "
                        +"case when amsp.object_id is null then N'''' else amsp.assembly_class end AS [ClassName], "
                        +"case when amsp.object_id is null then N'''' else amsp.assembly_method end AS [MethodName], "
                        +"param.name AS [name], param.parameter_id AS [param_id], sp.object_id AS [object_id], usrt.name AS [data_type], "
                        +"sparam.name AS [data_type_schema], ISNULL(baset.name, N'''') AS [system_type], "
                        +"CAST(CASE WHEN baset.name IN (N'nchar', N'nvarchar') AND param.max_length <> -1 THEN param.max_length/2 ELSE param.max_length END AS int) AS [length], "
                        +"CAST(param.precision AS int) AS [numeric_precision], CAST(param.scale AS int) AS [numeric_scale], param.is_output as [is_output] "
                        +"FROM sys.all_objects AS sp "
                        +"LEFT OUTER JOIN sys.all_parameters AS param ON param.object_id=sp.object_id "
                        +"LEFT OUTER JOIN sys.assembly_modules AS amsp ON amsp.object_id = sp.object_id "
                        +"LEFT OUTER JOIN sys.assemblies AS asmblsp ON asmblsp.assembly_id = amsp.assembly_id "
                        +"LEFT OUTER JOIN sys.procedures AS spp ON spp.object_id = sp.object_id "
                        +"LEFT OUTER JOIN sys.types AS usrt ON usrt.user_type_id = param.user_type_id "
                        +"LEFT OUTER JOIN sys.schemas AS sparam ON sparam.schema_id = usrt.schema_id "
                        +"LEFT OUTER JOIN sys.types AS baset ON (baset.user_type_id = param.system_type_id and baset.user_type_id = baset.system_type_id) "
                        +"WHERE sp.object_id=object_id('" + database.escapeStringForDatabase(fullyQualifiedName) + "')"));
        // An empty result means the object was not found, which leads to the severe log at the end
        // and a null result.
        if (clrParams.size() > 0) { //CLR
            Map<String, ?> clrObject = clrParams.get(0);
            String body = "CREATE ";

            // The type code is trimmed before the equals checks, because one- and two-letter codes
            // are compared exactly.
            String objectType = ((String) clrObject.get("OBJECT_TYPE")).trim();

            // Type
            if (objectType.equals("AF") || //Aggregate function (CLR)
                    objectType.equals("FS") || //Assembly (CLR) scalar-function
                    objectType.equals("FT") || //Assembly (CLR) table-valued function
                    objectType.equals("IF")) { //SQL inline table-valued function
                body += "FUNCTION ";
            	if(objectType.equals("FT")){
                	// Table-valued CLR functions also need the columns of their result table,
                	// which are read from INFORMATION_SCHEMA.ROUTINE_COLUMNS; the schema filter is
                	// added only when a schema name is known.
                	String sql = "SELECT COLUMN_NAME, IS_NULLABLE, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION FROM INFORMATION_SCHEMA.ROUTINE_COLUMNS WHERE TABLE_NAME = '"
                            + database.escapeStringForDatabase(example.getName())+"'";
                    if(example.getSchema() != null && example.getSchema().getName() != null){
                    	sql += " AND TABLE_SCHEMA='" + database.escapeStringForDatabase(example.getSchema().getName()) +"'";
                    }
            		functionTableColumns = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database).queryForList(new RawSqlStatement(sql)); 
            	}                
            } else if (objectType.equals("PC")) { //assembly (CLR) stored-procedure
                body += "PROCEDURE ";
            } else if (objectType.equals("P")) { // Non-encrypted procedures can be returned normally
                // Only objects whose sql_modules definition came back null reach this method, so a
                // plain procedure here has no readable text and is skipped with a warning.
                log.warning("Cannot read encrypted procedure body for '" + example.getName() + "'");
                return null;
            } else {
                log.warning("Unknown CLR procedure type: " + objectType);
                return null;
            }

            // Name
            body += alwaysQuoteDatabaseObject(null, (String) clrObject.get("SCHEMA_NAME"), (String) clrObject.get("SP_NAME"),
                    StoredDatabaseLogic.class, database);

            body += " (";

            // Params
            Map<String, ?> outParam = null;
            List<Map<String, ?>> inParams = new ArrayList<>();
            for (Map param : clrParams) {
                // Only the placeholder row produced by the left join for a routine without
                // parameters has a null PARAM_ID.
                if (param.get("PARAM_ID") == null) { // no parameters: single row with null parameter columns
                    continue;
                }
                String paramName = (String) param.get("NAME");
                if (StringUtil.trimToNull(paramName) == null) {
                    outParam = param;
                } else {
                    inParams.add(param);
                }
                // The query has already halved nchar/nvarchar byte lengths into characters, for
                // example max_length 100 becomes 50. Unlimited lengths stay -1, which maps to
                // NVARCHAR(-1) and is rewritten to NVARCHAR(MAX).
                DataType dataType = new DataType((String) param.get("DATA_TYPE"));
                dataType.setColumnSize((Integer) param.get("LENGTH"));
                dataType.setDecimalDigits((Integer) param.get("NUMERIC_SCALE"));

                String finalType = DataTypeFactory.getInstance().from(dataType, database).toDatabaseDataType(database).toSql();
                if (finalType.equalsIgnoreCase("NVARCHAR(-1)")) {
                    finalType = "NVARCHAR(MAX)";
                }
                // The mapped type is written back into the row map so that the join formatters
                // below can read it.
                param.put("FINAL_DATA_TYPE", finalType);
            }

            // Produces the argument list, for example "@a INT, @b NVARCHAR(MAX) OUTPUT"; IS_OUTPUT
            // is expected to arrive as a Boolean.
            body += StringUtil.join(inParams, ", ", new StringUtil.StringUtilFormatter<Map>() {

                @Override
                public String toString(Map param) {
                    Object paramName = param.get("NAME");
                    if (paramName == null) {
                        return null;
                    }
                    return paramName + " " +
                            param.get("FINAL_DATA_TYPE") +
                            (((Boolean) param.get("IS_OUTPUT")) ? " OUTPUT" : "");
                }
            });

            body += ")";

            //Output Params
            if (outParam != null) {
                // A scalar return type wins; the RETURNS TABLE form is built only for table-valued
                // functions whose column list was fetched above.
                body += " RETURNS " + outParam.get("FINAL_DATA_TYPE");
            }else if(functionTableColumns != null){
                for (Map column : functionTableColumns) {
                    // Each result column is mapped the same way as the parameters, with the
                    // reported numeric precision used as the decimal digits when it is present.
                    DataType dataType = new DataType(database.escapeDataTypeName((String) column.get("DATA_TYPE")));
                    dataType.setColumnSize((Integer) column.get("CHARACTER_MAXIMUM_LENGTH"));
                    Number numericPrecision = (Number) column.get("NUMERIC_PRECISION");
                    if (numericPrecision != null) {
                        dataType.setDecimalDigits(numericPrecision.intValue());
                    }

                    String finalType = DataTypeFactory.getInstance().from(dataType, database).toDatabaseDataType(database).toSql();
                    if (finalType.equalsIgnoreCase("NVARCHAR(-1)")) {
                        finalType = "NVARCHAR(MAX)";
                    }

                    column.put("FINAL_DATA_TYPE", finalType);
                }
                // Produces a table definition such as "RETURNS TABLE ([id] INT NULL, ...)", with
                // every column name quoted and nullability taken from IS_NULLABLE being "YES".
                body +=  " RETURNS TABLE (" + StringUtil.join(functionTableColumns, ", ", new StringUtil.StringUtilFormatter<Map>() {

                    @Override
                    public String toString(Map param) {
                        return alwaysQuoteDatabaseObject(null, 
                        		null, // Table-value functions don't include columns' schema names 
                        		(String) param.get("COLUMN_NAME"), // column name
                        		Column.class,
                        		database) +
                                " " +
                                param.get("FINAL_DATA_TYPE") +
                                " " +
                                ((param.get("IS_NULLABLE").equals("YES")) ? "NULL" : " NOT NULL");
                    }
                })+")";
            }

            // The assembly, class and method names are passed in the catalog, schema and object
            // slots, so the result reads as three quoted parts joined by dots, for example
            // [Asm].[Ns.Cls].[Method] with SQL Server's bracket quoting.
            body += " AS EXTERNAL NAME " + alwaysQuoteDatabaseObject((String) clrObject.get("ASSEMBLYNAME"),
                    (String) clrObject.get("CLASSNAME"), (String) clrObject.get("METHODNAME"), StoredDatabaseLogic.class, database);

            return body;
        }
        log.severe("Omitting " + getObjectType(database).toLowerCase() + " '" + example.getName() + "': " + OBJECT_BODY_FIELD + " is null. Null " + OBJECT_BODY_FIELD + " values are often due to permission issues");
        return null;
    }

    /**
     * Centralises the unchecked cast of the executor's raw list into typed row maps.
     */
    protected List<Map<String, ?>> castToListOfMaps(Object genericList) {
        return (List<Map<String, ?>>) genericList;
    }

    protected String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) throws DatabaseException {

        String sql;
        // If the version lookup fails the value stays 0, which sends DB2 to the syscat.routines
        // query instead of the ALL_OBJECTS one.
        int majorOracleVersion = 0;
        try {
            majorOracleVersion = database.getDatabaseMajorVersion();
        } catch (DatabaseException ignored) {
        }
        // Oracle, and DB2 with a major version of 10 or more, share the ALL_OBJECTS/ALL_SOURCE
        // query, but the owner columns differ (owner versus schema/object_schema). The owner
        // filter uses the schema's catalog name after case correction.
        if (database instanceof OracleDatabase || (majorOracleVersion >= 10 && database instanceof DB2Database)) {
            sql = "select " + OBJECT_NAME_FIELD + ", " + STATUS_FIELD + ", TEXT AS " + OBJECT_BODY_FIELD + " from ALL_OBJECTS " +
                "left outer join ALL_SOURCE on object_name=name and object_type=type and all_source." + (database instanceof DB2Database ? "schema" : "owner") + "=all_objects." + (database instanceof OracleDatabase ? "owner " : "object_schema ") +
                    "where object_type='"+getObjectType(database)+"' " +
                    "and object_name='"+ database.escapeStringForDatabase(database.correctObjectName(example.getName(), StoredDatabaseLogic.class))+"' " +
                    "and all_objects." + (database instanceof DB2Database ? "object_schema" : "owner" ) + "='" + database.escapeStringForDatabase(database.correctObjectName(example.getSchema().getCatalogName() , Catalog.class)) + "'";

            if (database instanceof OracleDatabase) {
                // On Oracle the rows are ordered by source line so that
                // performSnapshotAndBuildStoredObject joins them in order.
                sql += " order by ALL_SOURCE.LINE";
            }

        } else if (database instanceof DB2Database) {
            // The object type is mapped to the routinetype code, F for function and P for
            // procedure; any other type throws. This query selects only routine names, with no
            // body column.
            String type = getObjectType(database).toLowerCase();

            String sqlType;
            if (type.equals("function")) {
                sqlType = "F";
            } else if (type.equals("procedure")) {
                sqlType = "P";
            } else {
                throw new UnexpectedLiquibaseException("Unknown type: " + type);
            }

            sql = "select routinename from syscat.routines where routinetype = '" + sqlType + "' and routineschema='"+database.escapeStringForDatabase(database.correctObjectName(example.getSchema().getCatalogName(), Catalog.class))+"'";
        } else if (database instanceof MySQLDatabase) {
            // MySQL returns the whole routine in one row; status is the constant 'VALID', and the
            // schema filter uses the schema's catalog name.
            sql = "select ROUTINE_CATALOG AS OBJECT_CATALOG, " +
                        "ROUTINE_SCHEMA AS OBJECT_SCHEMA, " +
                        "ROUTINE_NAME AS " + OBJECT_NAME_FIELD + ", " +
            		    "ROUTINE_DEFINITION AS " + OBJECT_BODY_FIELD + ", " +
            		    "'VALID' as " + STATUS_FIELD + " "+
            		"FROM information_schema.routines " +
            		"where routine_type = '" + getObjectType(database) + "' " +
            		"AND ROUTINE_SCHEMA='" + database.escapeStringForDatabase(example.getSchema().getCatalogName()) + "' " +
            		"AND ROUTINE_NAME='" + database.escapeStringForDatabase(example.getName()) + "' ";
        } else if (database instanceof MSSQLDatabase) {
            String fullyQualifiedName = example.getName();
            if (example.getSchema() != null) {
                fullyQualifiedName = example.getSchema().getName() + "." + fullyQualifiedName;
            }
            // The routines view is qualified with the catalog, and sql_modules is joined by the
            // object_id of the schema-qualified name. A null definition from this join is what
            // leads to the CLR rebuild.
            sql = "select ROUTINE_CATALOG AS OBJECT_CATALOG, " +
                    "ROUTINE_SCHEMA AS OBJECT_SCHEMA, " +
                    "ROUTINE_NAME AS " + OBJECT_NAME_FIELD + ", " +
                    "sql_modules.definition AS " + OBJECT_BODY_FIELD + ", " +
                    "'VALID' as " + STATUS_FIELD + ", " +
                    "uses_quoted_identifier "+
                "FROM " + database.escapeTableName(example.getSchema().getCatalogName(), "information_schema", "routines") + " " +
                "LEFT OUTER JOIN sys.sql_modules on "+
                    "object_id=object_id('" + database.escapeStringForDatabase(fullyQualifiedName) + "') " +
                "where routine_type = '" + getObjectType(database) + "' " +
                "AND ROUTINE_SCHEMA='" + database.escapeStringForDatabase(example.getSchema().getName()) + "' " +
                "AND ROUTINE_NAME='" + database.escapeStringForDatabase(example.getName()) + "' ";

        } else {
            throw new UnexpectedLiquibaseException("Unsupported database type: " + database.getShortName());
        }

        return sql;
    }

    /**
     * This listing query covers every object of this type in one schema, whereas
     * getSnapshotObjectSql targets a single named object.
     */
    protected String getAddToSql(Schema schema, Database database) throws DatabaseException {
        if (database instanceof OracleDatabase) {
            // Oracle rows for all objects come back interleaved and ordered only by line number,
            // so addTo groups them by object name.
            return "select " + OBJECT_NAME_FIELD + ", " + STATUS_FIELD + ", TEXT AS " + OBJECT_BODY_FIELD + " from ALL_OBJECTS " +
                    "left outer join ALL_SOURCE on object_name=name and object_type=type and all_source.owner=all_objects.owner " +
                        "where object_type='"+getObjectType(database)+"' " +
                        "and all_objects.owner='" + database.escapeStringForDatabase(database.correctObjectName(schema.getCatalogName() , Catalog.class)) + "' " +
                        "order by ALL_SOURCE.LINE";
        } else if (database instanceof DB2Database) {
            try {
                // DB2 version 10 and later lists from all_objects; a failed version lookup or an
                // older version falls through to syscat.routines.
                if (database.getDatabaseMajorVersion() >= 10) {
                    return "select object_name from all_objects where object_type='"+getObjectType(database)+"' and object_schema='" + database.escapeStringForDatabase(database.correctObjectName(schema.getCatalogName() , Catalog.class)) + "'";
                }
            } catch (DatabaseException ignored) {
            }

            String type = getObjectType(database).toLowerCase();

            String sqlType;
            if (type.equals("function")) {
                sqlType = "F";
            } else if (type.equals("procedure")) {
                sqlType = "P";
            } else {
                throw new UnexpectedLiquibaseException("Unknown type: " + type);
            }

            return "select routinename from syscat.routines where routinetype = '" + sqlType + "' and routineschema='"+database.escapeStringForDatabase(database.correctObjectName(schema.getCatalogName(), Catalog.class))+"'";
        } else if (database instanceof MySQLDatabase) {
            return "select ROUTINE_NAME AS " + OBJECT_NAME_FIELD + " " +
            		"FROM information_schema.routines " +
            		"where routine_type = '" + getObjectType(database) + "' " +
            		"AND ROUTINE_SCHEMA='" + database.escapeStringForDatabase(schema.getCatalogName()) + "' ";
        } else if (database instanceof MSSQLDatabase) {
            return "select ROUTINE_CATALOG AS OBJECT_CATALOG, " +
                    "ROUTINE_SCHEMA AS OBJECT_SCHEMA, " +
                    "ROUTINE_NAME AS "+OBJECT_NAME_FIELD+", " +
                    "sql_modules.definition AS "+OBJECT_BODY_FIELD+", " +
                    "'VALID' as "+STATUS_FIELD+", " +
                    "uses_quoted_identifier "+
                "FROM " + database.escapeTableName(schema.getCatalogName(), "INFORMATION_SCHEMA", "ROUTINES") + " " +
                "LEFT OUTER JOIN sys.sql_modules on "+
                    "object_name(object_id)=SPECIFIC_NAME AND object_schema_name(object_id)=SPECIFIC_SCHEMA " +
                "where routine_type = '" + getObjectType(database) + "' " +
                "AND ROUTINE_SCHEMA='" + database.escapeStringForDatabase(schema.getName()) + "'";

        } else {
            throw new UnexpectedLiquibaseException("Unsupported database type: " + database.getShortName()+" for "+getClass().getName());
        }
    }

    // Return stored database object type
    protected abstract String getObjectType(Database database);

    // Return Object to create or add to snapshot
    protected abstract StoredDatabaseLogic<?> createReturnObject();

    @Override
    @SuppressWarnings("unchecked")
    protected void addTo(DatabaseObject infile, DatabaseSnapshot snapshot)
            throws DatabaseException {
        // The configuration check runs before any query, so an excluded type adds nothing to the
        // schema.
        if (isExcluded()) {
            return;
        }

        if (infile instanceof Schema) {
            Schema schema = (Schema) infile;

            Database database = snapshot.getDatabase();
            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
            List<Map<String, ?>> rs = queryForList(snapshot, schema,
                    executor);

            // Oracle and SQL Server listings already contain source text, so complete objects are
            // built here, keyed by name, with extra rows appended as more source lines.
            if ((database instanceof OracleDatabase) || database instanceof MSSQLDatabase) {
                Map<String, StoredDatabaseLogic> objectByName = new HashMap<>();
                Boolean valid = null;
                for (Map<String, ?> row : rs) {
                    String name = (String) row.get(OBJECT_NAME_FIELD);
                    // valid is overwritten on every row, but it is only applied when an object is
                    // first created, so each object takes the status of its first row.
                    valid = row.get(STATUS_FIELD).equals("VALID");

                    String objectBody = (String) row.get(OBJECT_BODY_FIELD);

                    StoredDatabaseLogic object = objectByName.get(name);
                    if (object == null) {
                        object = createReturnObject()
                                    .setSchema(schema)
                                    .setName(name)
                                    .setValid(valid)
                                    .setBody(objectBody);
                        if (database instanceof MSSQLDatabase) {
                            object.setAttribute(USES_QUOTED_IDENTIFIER, row.get("USES_QUOTED_IDENTIFIER"));
                        }
                        objectByName.put(name, object);
                    } else {
                        // The first row's text is kept as is, while later rows are stripped of one
                        // trailing newline and given a single "\n".
                        object.setBody(object.getBody() + objectBody.replaceFirst("\\r?\\n$", "") + "\n");
                    }

                }
                for (StoredDatabaseLogic obj : objectByName.values()) {
                    // Objects with a blank body are still added to the schema but are not marked
                    // complete, so snapshotObject will query them one at a time.
                    if (StringUtil.trimToNull(obj.getBody()) != null) {
                        if (database instanceof OracleDatabase) {
                            // Same normalisation as the per-object path: unify line endings, trim,
                            // and prefix CREATE OR REPLACE.
                            obj.setBody("CREATE OR REPLACE " + StringUtil.trimToEmpty(StringUtil.trimToEmpty(obj.getBody().replaceAll("\r\n", "\n").replaceAll("\r", "\n"))));
                        } else if (database instanceof MSSQLDatabase) {
                            // Stored Logic begins with "CREATE " prefix so check to see if it's missing
                            if (!StringUtil.stripComments(obj.getBody()).trim().toUpperCase().startsWith("CREATE")) {
                                obj.setBody("CREATE " + StringUtil.trimToEmpty(obj.getBody()));
                            }
                        }
                        // The marker lets snapshotObject return this object without a second
                        // query.
                        obj.setAttribute("liquibaseComplete", true);
                    }

                    schema.addDatabaseObject(obj);
                }
            } else {
                // Other databases list names only, so each object gets its body later in
                // snapshotObject.
                for (Map<String, ?> row : rs) {
                    StoredDatabaseLogic object = createReturnObject()
                            .setName((String) row.get(OBJECT_NAME_FIELD))
                            .setSchema(schema);

                    // Omit system functions
                    if (!database.isSystemObject(object)) {
                        schema.addDatabaseObject(object);
                    }
                }
            }
        }
    }

    // Allow child snapshot generator to ignore objects
    protected boolean isExcluded() {
        // Each configured entry is lowercased. "all" excludes every stored-logic type. Any other
        // entry excludes this generator when the lowercased fully qualified name of its object
        // type ends with the entry, for example a type ending in "PackageBody" matches "body" or
        // "packagebody".
        StoredLogicConfiguration config = LiquibaseConfiguration.getInstance()
            .getConfiguration(StoredLogicConfiguration.class);
        List<String> excluded = config.getStoredLogicToExclude();
        if (excluded != null && !excluded.isEmpty()) {
            for (String exclude : excluded) {
                exclude = exclude.toLowerCase(); // shouldn't ever be null
                if (exclude.equals("all")) { // exclude all stored logic
                    return true;
                }
                String objectTypeName = localDefaultFor.getName().toLowerCase();
                if (objectTypeName.endsWith(exclude)) { // e.g. "packageBody" ends with "body"
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * On DB2 the package and package-body listings may fail; for those two generators the failure
     * is logged at info level and treated as no rows, while any other failure is rethrown.
     */
    protected List<Map<String, ?>> queryForList(DatabaseSnapshot snapshot, Schema schema, Executor executor) throws DatabaseException {
        List<Map<String, ?>> rs;
        try {
            rs = executor.queryForList(new RawSqlStatement(getAddToSql(schema,
                    snapshot.getDatabase())));
        } catch (DatabaseException e) {
            if (snapshot.getDatabase() instanceof DB2Database && (this instanceof PackageSnapshotGenerator || this instanceof PackageBodySnapshotGenerator)) {
                Scope.getCurrentScope().getLog(AbstractStoredDatabaseLogicSnapshotGenerator.class).info("Error querying PACKAGE and/or PACKAGE BODY. Assuming Oracle compatibility not enabled: "+e.getMessage());
                rs = new ArrayList<>();
            } else {
                throw e;
            }
        }
        return rs;
    }

    /**
     * Quotes every part of the name and joins the parts with dots. The catalog is added only when
     * a schema is present, and a null object name gives null. Databases that are not JDBC-based
     * fall back to their own escapeObjectName.
     */
    protected String alwaysQuoteDatabaseObject(String catalogName, String schemaName,
            String objectName, Class<? extends DatabaseObject> type, Database database) {
        if (objectName == null) {
            return null;
        }
        if (!(database instanceof AbstractJdbcDatabase)) {
            return database.escapeObjectName(catalogName, schemaName, objectName, type);
        }
        String returnName = ((AbstractJdbcDatabase) database).quoteObject(objectName, type);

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
