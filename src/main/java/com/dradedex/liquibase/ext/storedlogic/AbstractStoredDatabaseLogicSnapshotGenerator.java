/*
 * Snapshots stored database logic (procedures, functions and similar objects, chosen by subclasses
 * through getObjectType and createReturnObject) for several database platforms. The snapshot
 * framework calls addTo with a schema, which runs the getAddToSql query and adds one object per
 * routine to that schema. On Oracle and SQL Server, addTo also joins each routine's source rows
 * into its body and marks the object with the liquibaseComplete attribute, so that snapshotObject
 * later clears the mark and returns the object without querying again. Other objects go through
 * performSnapshotAndBuildStoredObject, which runs the getSnapshotObjectSql query for one routine
 * and joins its rows into a single body. SQL Server routines that have no readable body are
 * rebuilt by getCLRBody from catalog views as a CREATE … AS EXTERNAL NAME statement.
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

import liquibase.Scope;
import liquibase.configuration.LiquibaseConfiguration;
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
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawParameterizedSqlStatement;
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
     * Column keys read from the result rows of the queries below; each query aliases its columns
     * to these names so one row reader serves every platform.
     */
    protected static final String OBJECT_NAME_FIELD = "OBJECT_NAME";
    protected static final String STATUS_FIELD = "STATUS";
    protected static final String OBJECT_BODY_FIELD = "OBJECT_BODY";
    protected static final String OBJECT_ARG_FIELD = "OBJECT_ARG";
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
     * Attribute key under which the SQL Server uses_quoted_identifier value of a routine is stored
     * on the snapshot object.
     */
    public static final String USES_QUOTED_IDENTIFIER = "usesQuotedIdentifier";

    /**
     * The object type this generator defaults to, kept so that isExcluded can match the exclude
     * setting against its class name.
     */
    private Class<? extends DatabaseObject> localDefaultFor;

    public AbstractStoredDatabaseLogicSnapshotGenerator(Class<? extends DatabaseObject> defaultFor, Class<? extends DatabaseObject>[] addsTo) {
        super(defaultFor, addsTo);
        localDefaultFor = defaultFor;
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Supported platforms are Oracle, SQL Server, MySQL, DB2, Db2 for z/OS, Snowflake, and
        // Postgres-family databases other than CockroachDB and a database whose short name is
        // redshift; any other database gets no priority.
        if (!((database instanceof OracleDatabase) || (database instanceof MSSQLDatabase) || (database instanceof MySQLDatabase)
                || (database instanceof DB2Database) || (database instanceof Db2zDatabase) || (database instanceof SnowflakeDatabase)
                || ((database instanceof PostgresDatabase) && !(database instanceof CockroachDatabase) && !database.getShortName().equalsIgnoreCase("redshift"))
        )) {
            return PRIORITY_NONE;

        }

        // Even on a supported platform the generator takes part only when a valid Pro license is
        // present.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return PRIORITY_NONE;
        }

        return super.getPriority(objectType, database);

    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject databaseObject, DatabaseSnapshot databaseSnapshot) throws DatabaseException, InvalidExampleException {
        Database database = databaseSnapshot.getDatabase();
        // An object whose name fails shouldInclude yields null, so it is dropped from the
        // snapshot.
        if (!shouldInclude((StoredDatabaseLogic) databaseObject, database)) return null;

        // addTo sets this flag only on objects whose body it has already built, so they are
        // returned as they are; the flag is cleared first so it does not remain on the returned
        // object.
        if ((Boolean) databaseObject.getAttribute("liquibaseComplete", false)) {
            databaseObject.setAttribute("liquibaseComplete", null);
            return databaseObject;
        }
        StoredDatabaseLogic<?> storedDatabaseLogicExample = (StoredDatabaseLogic) databaseObject;
        return performSnapshotAndBuildStoredObject(database, storedDatabaseLogicExample);
    }


    /**
     * Runs the single-object query, then joins the OBJECT_BODY of every row in result order into
     * one body. The name is the first non-null OBJECT_NAME, and validity comes from the first
     * row's STATUS only. Any row whose body stays null makes the whole method return null.
     */
    protected StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> storedDatabaseLogicExample) throws DatabaseException {
        String snapshotObjectSql = getSnapshotObjectSql
                (storedDatabaseLogicExample, database);

        // The executor comes from the current scope, so statements run on the database connection
        // of this snapshot.
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        Object queryForList = executor.queryForList(toStatement(snapshotObjectSql, storedDatabaseLogicExample, database));

        List<Map<String, ?>> rs = castToListOfMaps(queryForList);

        StringBuilder body = new StringBuilder();
        String name = null;
        Boolean valid = null;
        for (Map<String, ?> row : rs) {
            // Null until a row gives a name, so the first non-null name is kept and later rows
            // cannot replace it.
            if (name == null) {
                name = (String) row.get(OBJECT_NAME_FIELD);
            }
            if (valid == null) {
                // After the first row, valid is a non-null Boolean, so the first row's STATUS
                // decides it; a missing STATUS compares as not VALID.
                valid = "VALID".equals(row.get(STATUS_FIELD));
            }
            String objectBody = (String) row.get(OBJECT_BODY_FIELD);
            // On Db2 for z/OS, an empty or null body means an external routine. Its definition is
            // generated instead of read.
            if (StringUtil.isEmpty(objectBody) && (database instanceof Db2zDatabase)) {
                objectBody = new Db2ZosExternalRoutineGenerator(storedDatabaseLogicExample, database).generateRoutineBody();
            }
            // On SQL Server, a null body on any row sends the whole object through the CLR lookup.
            // On other databases, or if that also yields nothing, the method returns null and the
            // object is left out of the snapshot.
            if (objectBody == null) { //trying a CLR stored proc?
                objectBody = (database instanceof MSSQLDatabase) ? getCLRBody(storedDatabaseLogicExample, database) : null;
                if (objectBody == null) {
                    return null;
                }
            }
            // Each row loses at most one trailing newline and then gets exactly one, so rows
            // "a\r\n" and "b" become "a\nb\n" rather than doubled line breaks.
            body.append(objectBody.replaceFirst("\\r?\\n$", "")).append("\n");
        }

        // Carriage returns are turned into newlines and outer whitespace is trimmed; the example
        // above ends as "a\nb".
        body = new StringBuilder(StringUtil.trimToEmpty(StringUtil.trimToEmpty(body.toString().replace("\r\n", "\n").replace("\r", "\n"))));
        if (database instanceof MSSQLDatabase) {
            body = new StringBuilder(StringUtil.trimToEmpty(body.toString()));
            // Leading comments are ignored when checking for CREATE, so a body that opens with a
            // comment and then CREATE is kept as it is.
            if (!StringUtil.stripComments(body.toString(), null).trim().toUpperCase().startsWith("CREATE")) {
                body.insert(0, "CREATE ");
            }
        }

        if (database instanceof OracleDatabase) {
            // Every Oracle body gets this prefix; with no rows at all the body is just "CREATE OR
            // REPLACE " while name and valid stay null.
            body.insert(0, "CREATE OR REPLACE ");
        }

        StoredDatabaseLogic storedDatabaseLogic = createReturnObject().setSchema(storedDatabaseLogicExample.getSchema()).setName(name).setValid(valid).setBody(body.toString());
        // Only the first row's value is stored, and only when a row exists, since rs.get(0) would
        // fail on an empty list.
        if (!rs.isEmpty() && database instanceof MSSQLDatabase) {
            storedDatabaseLogic.setAttribute(USES_QUOTED_IDENTIFIER, rs.get(0).get("USES_QUOTED_IDENTIFIER"));
        }
        return storedDatabaseLogic;
    }

    /**
     * Every object is included except one whose name equals a single fixed name, compared without
     * case.
     */
    protected boolean shouldInclude(StoredDatabaseLogic returnObject, Database database) {
        return !returnObject.getName().equalsIgnoreCase("dradedex_compress");
    }


    /**
     * Rebuilds a SQL Server CLR function or procedure as a CREATE statement from catalog metadata:
     * header, parameter list, optional RETURNS clause, then AS EXTERNAL NAME with the assembly,
     * class and method. Returns null for an encrypted procedure, an unknown object type or an
     * object the catalog query does not find.
     */
    protected String getCLRBody(StoredDatabaseLogic<?> example, Database database) throws DatabaseException {
        Logger log = Scope.getCurrentScope().getLog(getClass());
        String fullyQualifiedName = example.getName();
        // The name is schema-qualified when a schema is set, so object_id in the query below
        // resolves it in that schema.
        if (example.getSchema() != null) {
            fullyQualifiedName = example.getSchema().getName() + "." + fullyQualifiedName;
        }
        List<Map<String, ?>> functionTableColumns = null;

        // The left outer joins give one row per parameter, or one row with null parameter columns
        // when the routine has none; object-level columns repeat on every row.
        List<Map<String, ?>> clrParams = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                .queryForList(new RawSqlStatement("SELECT sp.name AS [sp_name], schema_name(sp.schema_id) as schema_name, sp.type as object_type, "
                        + "case when amsp.object_id is null then N'''' else asmblsp.name end AS [AssemblyName], "
                        + "case when amsp.object_id is null then N'''' else amsp.assembly_class end AS [ClassName], "
                        + "case when amsp.object_id is null then N'''' else amsp.assembly_method end AS [MethodName], "
                        + "param.name AS [name], param.parameter_id AS [param_id], sp.object_id AS [object_id], "
                        + "usrt.name AS [data_type], sparam.name AS [data_type_schema], "
                        + "ISNULL(baset.name, N'''') AS [system_type], "
                        + "CAST(CASE WHEN baset.name IN (N'nchar', N'nvarchar') AND param.max_length <> -1 THEN param.max_length/2 "
                        + "ELSE param.max_length END AS int) AS [length], "
                        + "CAST(param.precision AS int) AS [numeric_precision], CAST(param.scale AS int) AS [numeric_scale], param.is_output as [is_output] "
                        + "FROM sys.all_objects AS sp "
                        + "LEFT OUTER JOIN sys.all_parameters AS param ON param.object_id=sp.object_id "
                        + "LEFT OUTER JOIN sys.assembly_modules AS amsp ON amsp.object_id = sp.object_id "
                        + "LEFT OUTER JOIN sys.assemblies AS asmblsp ON asmblsp.assembly_id = amsp.assembly_id "
                        + "LEFT OUTER JOIN sys.procedures AS spp ON spp.object_id = sp.object_id "
                        + "LEFT OUTER JOIN sys.types AS usrt ON usrt.user_type_id = param.user_type_id "
                        + "LEFT OUTER JOIN sys.schemas AS sparam ON sparam.schema_id = usrt.schema_id "
                        + "LEFT OUTER JOIN sys.types AS baset ON (baset.user_type_id = param.system_type_id and baset.user_type_id = baset.system_type_id) "
                        + "WHERE sp.object_id=object_id('"+ fullyQualifiedName +"')"
                ));

        if (clrParams.size() > 0) {
            Map<String, ?> clrObject = clrParams.get(0);
            String body = "CREATE ";
            String objectType = ((String) clrObject.get("OBJECT_TYPE")).trim();
            // AF, FS, FT and IF are the object types treated as functions; PC is treated as a
            // procedure, and P is reported as an encrypted procedure.
            if (objectType.equals("AF")||objectType.equals("FS") || objectType.equals("FT") || objectType.equals("IF")) {
                body += "FUNCTION ";
                // A table-valued function's result columns come from
                // INFORMATION_SCHEMA.ROUTINE_COLUMNS, matched by name and, when known, by schema.
                if (objectType.equals("FT")) { //need a list of columns if this function returns a table
                    String sql = "SELECT COLUMN_NAME, IS_NULLABLE, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE "+
                            "FROM INFORMATION_SCHEMA.ROUTINE_COLUMNS WHERE TABLE_NAME = '"+
                            database.escapeStringForDatabase(example.getName())+"'";
                    if (example.getSchema() != null && example.getSchema().getName() != null)
                        sql += " AND TABLE_SCHEMA='"+database.escapeStringForDatabase(example.getSchema().getName())+"'";
                    functionTableColumns = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                            .queryForList(new RawSqlStatement(sql));
                }
            } else if (objectType.equals("PC")) { //type = CLR stored procedure
                body += "PROCEDURE ";
            } else if (objectType.equals("P")) {
                log.warning("Cannot read encrypted procedure body for '" + example.getName() + "'");
                return null;
            } else {
                log.warning("Unknown CLR procedure type: " + objectType);
                return null;
            }
            // The routine name is always quoted with its schema, for example a schema dbo and name
            // f become quoted dbo, a dot, then quoted f.
            body += alwaysQuoteDatabaseObject(null, (String) clrObject.get("SCHEMA_NAME"), (String) clrObject.get("SP_NAME"), StoredDatabaseLogic.class, database);
            Map<String, ?> outParam = null;
            List<Map<String, ?>> inParams = new ArrayList<Map<String, ?>>();
            for (Map param : clrParams) {
                // The row for a routine without parameters carries a null PARAM_ID and is skipped,
                // so it adds neither an input nor a return parameter.
                if (param.get("PARAM_ID") == null) { // no parameters: single row with null parameter columns
                    continue;
                }
                String paramName = (String) param.get("NAME");
                // A parameter row with a blank name is the function's return value.
                if (StringUtil.trimToNull(paramName) == null) { //this is the return param
                    outParam = param;
                } else {
                    inParams.add(param);
                }

                //process FINAL_DATA_TYPE and put into map
                DataType dataType = new DataType((String) param.get("DATA_TYPE"));
                dataType.setColumnSize((Integer) param.get("LENGTH"));
                dataType.setDecimalDigits((Integer) param.get("NUMERIC_SCALE"));
                LiquibaseDataType liquibaseDataType = DataTypeFactory.getInstance().from(dataType, database);
                if (liquibaseDataType != null) {
                    String finalType = liquibaseDataType.toDatabaseDataType(database).toSql();
                    if (finalType.equalsIgnoreCase("NVARCHAR(-1)")) { //toDatabaseDataType will convert (max) to -1 if over 8000. Change back for parsing
                        finalType = "NVARCHAR(MAX)";
                    }
                    param.put("FINAL_DATA_TYPE", finalType);
                }
            }
            // Each input parameter renders as its name, its final type and, when IS_OUTPUT is
            // true, the word OUTPUT, joined with commas.
            String dataTypeString = StringUtil.join(inParams, ", ", new StringUtil.StringUtilFormatter<Map>() {
                @Override
                public String toString(Map param) {
                    Object paramName = param.get("NAME");
                    if (paramName == null) {
                        return null;
                    }
                    return paramName + " " + param.get("FINAL_DATA_TYPE") + (((Boolean)param.get("IS_OUTPUT")) ? " OUTPUT" : "");
                }
            });

            // The parentheses are added only when at least one parameter produced text, so a
            // routine without parameters has none.
            if (StringUtil.isNotEmpty(dataTypeString)) {
                body += "(";
                body += dataTypeString;
                body += ")";
            }

            // A scalar return type uses the converted type when there is one, otherwise the raw
            // catalog type name; with no type at all, no RETURNS clause is written.
            if (outParam != null) {
                Object dataType = outParam.get("DATA_TYPE");
                if (dataType != null) {
                    Object finalDataType = outParam.get("FINAL_DATA_TYPE");
                    body += " RETURNS " + (finalDataType != null ? finalDataType : dataType);
                }
            } else if (functionTableColumns != null) { //fancy replacement for code above for function that return a table
                for (Map column : functionTableColumns) {
                    DataType dataType = new DataType(database.escapeDataTypeName((String) column.get("DATA_TYPE")));
                    dataType.setColumnSize((Integer) column.get("CHARACTER_MAXIMUM_LENGTH"));
                    Number numericPrecision = (Number) column.get("NUMERIC_PRECISION");
                    Number numericScale = (Number) column.get("NUMERIC_SCALE");
                    // A column with both precision and scale takes its size from the precision
                    // instead of the character length, for example precision 10 and scale 2 give
                    // size 10 with 2 decimal digits.
                    if (numericPrecision != null && numericScale != null) {
                        dataType.setColumnSize(numericPrecision.intValue());
                        dataType.setDecimalDigits(numericScale.intValue());
                    }
                    String finalType = DataTypeFactory.getInstance().from(dataType, database).toDatabaseDataType(database).toSql();
                    if (finalType.equalsIgnoreCase("NVARCHAR(-1)")) { //toDatabaseDataType will convert (max) to -1 if over 8000. Change back for parsing
                        finalType = "NVARCHAR(MAX)";
                    }
                    column.put("FINAL_DATA_TYPE", finalType);
                }
                body += " RETURNS TABLE ("+StringUtil.join(functionTableColumns, ", ", new StringUtil.StringUtilFormatter<Map>() {
                    @Override
                    public String toString(Map param) {
                        return alwaysQuoteDatabaseObject(null, null, (String) param.get("COLUMN_NAME"), Column.class, database)+" "+
                                param.get("FINAL_DATA_TYPE")+" "+(param.get("IS_NULLABLE").equals("YES") ? "NULL" : " NOT NULL");
                    }
                }) + ")";
            }
            // The external name is quoted as assembly, then class, then method, using the catalog,
            // schema and object slots of the quoting helper.
            body += " AS EXTERNAL NAME " + alwaysQuoteDatabaseObject((String) clrObject.get("ASSEMBLYNAME"), (String) clrObject.get("CLASSNAME"), (String) clrObject.get("METHODNAME"), StoredDatabaseLogic.class, database);
            return body;
        } else {
            // No catalog row means the object could not be found, so it is logged and left out.
            log.severe("Omitting " + getObjectType(database).toLowerCase() + " '" + example.getName() + "': OBJECT_BODY is null. Null OBJECT_BODY values are often due to permission issues");
            return null;
        }
    }

    /**
     * Unchecked cast; a caller only gets a type error later, when a row is read as a map.
     */
    protected List<Map<String, ?>> castToListOfMaps(Object genericList) {
        return (List<Map<String, ?>>) genericList;
    }

    /**
     * The statement that runs one of this generator's queries for the object (a schema or a
     * stored object): the SQL as it is. SQL that takes its values as parameters binds them here.
     */
    protected SqlStatement toStatement(String sql, DatabaseObject object, Database database) {
        return new RawSqlStatement(sql);
    }

    /**
     * The statement for a Db2 for z/OS routine query: the schema's catalog name, then the
     * routine's name, are its parameters.
     */
    protected static SqlStatement toDb2zRoutineStatement(String sql, DatabaseObject object) {
        // A schema yields one parameter, matching the single placeholder of the schema-wide Db2
        // for z/OS query below, while a routine yields two, matching the schema-and-name query.
        return object instanceof Schema ? new RawParameterizedSqlStatement(sql, ((Schema) object).getCatalogName())
                : new RawParameterizedSqlStatement(sql, object.getSchema().getCatalogName(), object.getName());
    }

    /**
     * Builds the single-object query for the current platform. Every query aliases its columns to
     * the field constants above, and any unsupported platform raises an
     * UnexpectedLiquibaseException.
     */
    protected String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) throws DatabaseException {
        int majorVersion = 0;
        // A failed version read leaves the major version at 0, so DB2 then falls through to the
        // SYSCAT branch.
        try { majorVersion = database.getDatabaseMajorVersion(); } catch (DatabaseException de) {}

        // Oracle and DB2 from version 10 read ALL_OBJECTS joined to ALL_SOURCE; the owner column
        // is named schema or owner in ALL_SOURCE and object_schema or owner in ALL_OBJECTS,
        // depending on the platform.
        if (database instanceof OracleDatabase || (majorVersion >= 10 && database instanceof DB2Database)) {
            String sql = "select " + OBJECT_NAME_FIELD + ", " + STATUS_FIELD + ", TEXT AS " + OBJECT_BODY_FIELD + " from ALL_OBJECTS " +
                    "left outer join ALL_SOURCE on object_name=name and object_type=type and all_source." + ((database instanceof DB2Database) ? "schema":"owner") + "=all_objects." + ((database instanceof OracleDatabase) ? "owner ":"object_schema ") +
                    "where object_type='" + getObjectType(database) + "' and object_name='" + database.correctObjectName(example.getName(), StoredDatabaseLogic.class) +
                    "' and all_objects." + ((database instanceof DB2Database) ? "object_schema":"owner") +"='" + database.correctObjectName(example.getSchema().getCatalogName(), Catalog.class) + "'";
            // Only Oracle orders by source line, which matters because
            // performSnapshotAndBuildStoredObject joins rows in the order they arrive.
            if (database instanceof OracleDatabase) sql += " order by ALL_SOURCE.LINE";
            return sql;
        } else if (database instanceof DB2Database || database instanceof Db2zDatabase) {

            // The object type maps to the routine type codes F or P; any other type raises an
            // exception.
            String type = getObjectType(database).toLowerCase();
            final String sqlType;
            if (type.equals("function")) {
                sqlType = "F";
            } else if (type.equals("procedure")) {
                sqlType = "P";
            } else {
                throw new UnexpectedLiquibaseException("Unknown type: " + type);
            }

            // Db2 for z/OS keeps a native SQL routine's text in SYSIBM.SYSROUTINES.TEXT; an external
            // routine's is empty. The schema and the name are the query's parameters.
            if (database instanceof Db2zDatabase) {
                return "select NAME AS " + OBJECT_NAME_FIELD + ", 'VALID' AS " + STATUS_FIELD + ", TEXT AS " + OBJECT_BODY_FIELD +
                        " from SYSIBM.SYSROUTINES where ROUTINETYPE = '" + sqlType + "' and SCHEMA = ? and NAME = ?";
            }
            // This SYSCAT query returns only the routine name, with no status or body columns.
            return "select routinename AS " + OBJECT_NAME_FIELD + " from syscat.routines where routinetype = '" + sqlType + "' and routineschema='" + database.correctObjectName(example.getSchema().getCatalogName(), Catalog.class) + "'";
        } else if (database instanceof MSSQLDatabase) {
            String fullyQualifiedName = example.getName();
            if (example.getSchema() != null) {
                fullyQualifiedName = example.getSchema().getName() + "." + fullyQualifiedName;
            }

            // A routine without a SQL definition gets a null OBJECT_BODY from the outer join,
            // which sends it to getCLRBody in performSnapshotAndBuildStoredObject.
            return "select ROUTINE_CATALOG AS OBJECT_CATALOG, ROUTINE_SCHEMA AS OBJECT_SCHEMA, ROUTINE_NAME AS OBJECT_NAME, sql_modules.definition AS OBJECT_BODY, 'VALID' as STATUS, uses_quoted_identifier FROM " + database.escapeTableName(example.getSchema().getCatalogName(), "information_schema", "routines") + " "+
                    "LEFT OUTER JOIN sys.sql_modules on object_id=object_id('" + fullyQualifiedName + "') "+
                    "where routine_type = '" + getObjectType(database) + "' " +
                    "AND ROUTINE_SCHEMA='" + example.getSchema().getName() + "' AND ROUTINE_NAME='" + example.getName() + "' ";
        } else if (database instanceof EnterpriseDBDatabase) {
            // The schema name is uppercased before matching against ALL_OBJECTS.schema_name.
            String sql = "select " + OBJECT_NAME_FIELD + ", " + STATUS_FIELD + ", ALL_SOURCE.TEXT AS " + OBJECT_BODY_FIELD + " from ALL_OBJECTS " +
                    "left outer join ALL_SOURCE on object_name=name and object_type=type and all_source.owner=all_objects.owner where object_type='" + getObjectType(database) + "' " +
                    "and object_name='" + database.correctObjectName(example.getName(), StoredDatabaseLogic.class) + "' and all_objects.schema_name ='" + database.correctObjectName(example.getSchema().getName().toUpperCase(), Catalog.class) + "'";
            return sql;
        } else {
            throw new UnexpectedLiquibaseException("Unsupported database type: " + database.getShortName());
        }
    }


    /**
     * Builds the schema-wide listing query used by addTo. Oracle and SQL Server also return
     * bodies, so addTo can build complete objects; the other platforms return names, with status
     * on EnterpriseDB, and leave bodies to snapshotObject.
     */
    protected String getAddToSql(Schema schema, Database database) throws DatabaseException {
        if (database instanceof OracleDatabase) {
            // Ordered by source line so that addTo appends each routine's rows in source order.
            return "select " + OBJECT_NAME_FIELD + ", " + STATUS_FIELD + ", TEXT AS " + OBJECT_BODY_FIELD + " from ALL_OBJECTS " +
                    "left outer join ALL_SOURCE on object_name=name and object_type=type and all_source.owner=all_objects.owner " +
                    "where object_type='" + getObjectType(database) + "' " +
                    "and all_objects.owner='" + database.correctObjectName(schema.getCatalogName(), Catalog.class) + "' order by ALL_SOURCE.LINE";
        } else if (database instanceof DB2Database || database instanceof Db2zDatabase) {
            try {
                // On DB2 the all_objects view is used only when the major version is 10 or higher
                // and could be read. Otherwise the query falls through to SYSCAT.ROUTINES.
                if (database instanceof DB2Database && database.getDatabaseMajorVersion() >= 10) {
                    String sql = "select object_name from all_objects where object_type='" + getObjectType(database) +
                            "' and object_schema='" + database.correctObjectName(schema.getCatalogName(), Catalog.class) + "'";
                    return sql;
                }
            } catch (DatabaseException de) {}

            String type = getObjectType(database).toLowerCase();
            final String sqlType;
            if (type.equals("function")) {
                sqlType = "F";
            } else if (type.equals("procedure")) {
                sqlType = "P";
            } else {
                throw new UnexpectedLiquibaseException("Unknown type: " + type);
            }

            // Db2 for z/OS: the schema is the query's parameter.
            if (database instanceof Db2zDatabase) {
                return "select NAME AS " + OBJECT_NAME_FIELD + " from SYSIBM.SYSROUTINES where ROUTINETYPE = '" + sqlType + "' and SCHEMA = ?";
            }
            return "select routinename AS " + OBJECT_NAME_FIELD + " from syscat.routines where routinetype = '" + sqlType + "' and routineschema='" + database.correctObjectName(schema.getCatalogName(), Catalog.class) +"'";

        } else if (database instanceof MySQLDatabase) {
            return "select ROUTINE_NAME AS OBJECT_NAME FROM information_schema.routines where routine_type = '" + getObjectType(database) + "' AND ROUTINE_SCHEMA='" + schema.getCatalogName() + "' ";
        } else if (database instanceof MSSQLDatabase) {
            // Modules are joined by specific name and schema, so every routine in the schema gets
            // its definition in one query; CLR routines get a null body.
            return "select ROUTINE_CATALOG AS OBJECT_CATALOG, ROUTINE_SCHEMA AS OBJECT_SCHEMA, ROUTINE_NAME AS OBJECT_NAME, sql_modules.definition AS OBJECT_BODY, 'VALID' as STATUS, uses_quoted_identifier FROM " + database.escapeTableName(schema.getCatalogName(), "INFORMATION_SCHEMA", "ROUTINES") + " "+
                    "LEFT OUTER JOIN sys.sql_modules on object_name(object_id)=SPECIFIC_NAME AND object_schema_name(object_id)=SPECIFIC_SCHEMA "+
                    "where routine_type = '" + getObjectType(database) + "' " +
                    "AND ROUTINE_SCHEMA='" + schema.getName() + "'";
        } else if (database instanceof EnterpriseDBDatabase) {
            return "select " + OBJECT_NAME_FIELD + ", " + STATUS_FIELD + " from ALL_OBJECTS " +
                    "left outer join ALL_SOURCE on object_name=name and object_type=type and all_source.owner=all_objects.owner where object_type='" + getObjectType(database) + "' " +
                    "and all_objects.schema_name='" + schema.getName().toUpperCase() + "' " +
                    "order by ALL_SOURCE.LINE";
        } else {
            throw new UnexpectedLiquibaseException("Unsupported database type: " + database.getShortName() + " for " + getClass().getName());
        }
    }

    protected abstract String getObjectType(Database database);

    protected abstract StoredDatabaseLogic<?> createReturnObject();


    @Override
    protected void addTo(DatabaseObject databaseObject, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        // Only a schema collects routines, and nothing is added when the exclude setting matches
        // this generator.
        if (!(databaseObject instanceof Schema) || isExcluded()) {
            return;
        }

        Schema schema = (Schema) databaseObject;
        Database database = databaseSnapshot.getDatabase();
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        List<Map<String, ?>> rs = queryForList(databaseSnapshot, schema, executor);

        // On these platforms only names are read; each non-system object is added empty and is
        // filled in later by snapshotObject.
        if (!(database instanceof OracleDatabase) && !(database instanceof MSSQLDatabase)) {
            for (Map<String, ?> row : rs) {
                StoredDatabaseLogic object = createReturnObject().setName((String) row.get(OBJECT_NAME_FIELD)).setSchema(schema);
                if (!database.isSystemObject(object)) {
                    schema.addDatabaseObject(object);
                }
            }
        } else {
            // Oracle returns one row per source line, so rows are grouped by routine name into a
            // single object, which stays in the map across all rows.
            Map<String, StoredDatabaseLogic> objectByName = new HashMap<String, StoredDatabaseLogic>();
            for (Map<String, ?> row : rs) {
                String name = (String) row.get(OBJECT_NAME_FIELD);
                // Validity and the quoted-identifier setting come from the first row seen for each
                // name.
                Boolean valid = row.get(STATUS_FIELD).equals("VALID");
                String objectBody = (String) row.get(OBJECT_BODY_FIELD);
                StoredDatabaseLogic object = objectByName.get(name);
                if (object == null) {
                    object = createReturnObject().setSchema(schema).setName(name).setValid(valid).setBody(objectBody);
                    if (database instanceof MSSQLDatabase) {
                        object.setAttribute(USES_QUOTED_IDENTIFIER, row.get("USES_QUOTED_IDENTIFIER"));
                    }
                    objectByName.put(name, object);
                } else {
                    // The first row's body is kept as read, and every later row loses one trailing
                    // newline and gets one back, so rows "a\n" and "b\n" give "a\nb\n".
                    object.setBody(object.getBody()+objectBody.replaceFirst("\\r?\\n$", "")+"\n");
                }
            }

            for (StoredDatabaseLogic obj : objectByName.values()) {
                // Only objects with a non-blank body are marked complete; blank ones, such as SQL
                // Server CLR routines, are added unmarked so that snapshotObject queries them
                // again.
                if (StringUtil.trimToNull(obj.getBody()) != null) { //for mssql and oracle, need to ensure the body starts with CREATE
                    if (database instanceof OracleDatabase || database instanceof EnterpriseDBDatabase ) {
                        obj.setBody("CREATE OR REPLACE " + StringUtil.trimToEmpty(StringUtil.trimToEmpty(obj.getBody().replace("\r\n", "\n").replace("\r", "\n"))));
                    } else if (database instanceof MSSQLDatabase) {
                        String upperCase = StringUtil.stripComments(obj.getBody()).trim().toUpperCase();
                        // A SQL Server body that already starts with CREATE, or with a semicolon
                        // line followed by CREATE once comments are removed, is left without an
                        // extra prefix.
                        if (!(upperCase.startsWith("CREATE") || upperCase.startsWith(";\nCREATE"))) {
                            obj.setBody("CREATE "+StringUtil.trimToEmpty(obj.getBody()));
                        }
                    }
                    obj.setAttribute("liquibaseComplete", true);
                }
                schema.addDatabaseObject(obj);
            }
        }
    }

    /**
     * True when the exclude setting holds "all" or an entry that ends the lowercased class name
     * this generator defaults to ("function", "body", …). Null, empty or an empty entry excludes
     * nothing.
     */
    protected boolean isExcluded() {
        List<String> excluded = LiquibaseConfiguration.getInstance().getConfiguration(StoredLogicConfiguration.class).getStoredLogicToExclude();
        if (excluded != null) {
            for (String exclude : excluded) {
                exclude = exclude.toLowerCase();
                // For example, a default class whose lowercased name ends in "procedure" is
                // excluded by the entry "Procedure", and an entry "all" excludes every generator.
                if (exclude.equals("all") || (!exclude.isEmpty() && localDefaultFor.getName().toLowerCase().endsWith(exclude))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the schema-wide query. On DB2, a failure in the package or package-body generators is
     * logged and treated as an empty schema, while all other errors propagate.
     */
    protected List<Map<String, ?>> queryForList(DatabaseSnapshot databaseSnapshot, Schema schema, Executor executor) throws DatabaseException {
        try {
            return executor.queryForList(toStatement(getAddToSql(schema, databaseSnapshot.getDatabase()), schema, databaseSnapshot.getDatabase()));
        } catch (DatabaseException e) {
            if (databaseSnapshot.getDatabase() instanceof DB2Database && ((this instanceof PackageSnapshotGenerator) || (this instanceof PackageBodySnapshotGenerator))) {
                Scope.getCurrentScope().getLog(getClass()).info
                        ("Error querying PACKAGE and/or PACKAGE BODY. Assuming Oracle compatibility not enabled: "+e.getMessage());
                return new ArrayList<>();
            } else {
                throw e;
            }
        }
    }


    /**
     * Quotes each non-null part and joins them with dots, as catalog.schema.object. A null object
     * name gives null, and when the schema is null the catalog is dropped as well, since the
     * method returns before adding it.
     */
    protected String alwaysQuoteDatabaseObject(String catalogName, String schemaName, String objectName, Class<? extends DatabaseObject> type, Database database) {
        if (objectName == null) {
            return null;
        }

        if (!(database instanceof AbstractJdbcDatabase)) {
            // Databases that are not JDBC-based use their own escaping, which may not add quotes.
            return database.escapeObjectName(catalogName, schemaName, objectName, type);
        }

        String returnName = ((AbstractJdbcDatabase) database).quoteObject(objectName, type);

        if (schemaName == null) {
            return returnName;
        } else {
            returnName = ((AbstractJdbcDatabase) database).quoteObject(schemaName, Schema.class)+"."+returnName;;
        }

        if (catalogName == null) {
            return returnName;
        } else {
            return ((AbstractJdbcDatabase) database).quoteObject(catalogName, Catalog.class)+"."+returnName;
        }
    }
}
