/*
 * Snapshots PostgreSQL functions and aggregates of one schema from the system catalogs into
 * Function objects. getAddToSql builds a catalog query for a whole schema, and
 * getSnapshotObjectSql narrows that query to one bare routine name. Both addTo and
 * performSnapshotAndBuildStoredObject turn the result rows into objects through toObjects, which
 * keys each object as name(arguments). addTo attaches every object found to the schema, while
 * performSnapshotAndBuildStoredObject picks out the one object that matches an example.
 */
package com.dradedex.liquibase.ext.storedlogic.function.postgres;

import com.dradedex.liquibase.ext.storedlogic.AbstractStoredDatabaseLogicSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.StringUtil;

public class PostgresFunctionSnapshotGenerator extends AbstractStoredDatabaseLogicSnapshotGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // PRIORITY_NONE, the Liquibase "no priority" value, is returned for every object type and
        // database.
        return PRIORITY_NONE;
    }

    /**
     * Passes Function to the parent constructor as the object type this generator handles, and
     * Schema as its only container type.
     */
    public PostgresFunctionSnapshotGenerator() {
        super(Function.class, new Class[]{Schema.class});
    }

    @Override
    protected String getObjectType(Database database) {
        // The same type name is returned for every database.
        return "FUNCTION";
    }

    @Override
    protected StoredDatabaseLogic<Function> createReturnObject() {
        // toObjects calls this once per result row, so each snapshot row gets its own new
        // Function.
        return new Function();
    }

    /**
     * Builds a query that returns one row per routine in the schema, with the columns OBJECT_NAME,
     * OBJECT_ARG (the argument list text) and OBJECT_BODY. For aggregates, the optional FINALFUNC,
     * SORTOP and INITCOND entries become NULL when they are unset. array_to_string leaves NULL
     * elements out, so only the options that exist are joined with a comma and newline; SFUNC and
     * STYPE always appear. Schemas whose names start with pg_ are left out, and the schema name
     * has its quotes escaped before it goes into the literal.
     */
    @Override
    public String getAddToSql(Schema schema, Database database) {
        boolean hasProcKindAttr;
        // A failure to read the server version is rethrown unchecked, because this method declares
        // no checked exceptions.
        try {
            // The pg_proc.prokind column exists from PostgreSQL 11 onward, so only major versions
            // above 10 get the kind filter.
            hasProcKindAttr = database.getDatabaseMajorVersion() > 10;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // CHECKSTYLE:OFF

        // Plain functions get their definition; aggregates get a CREATE AGGREGATE statement built from pg_aggregate
        String retVal = ""
                + "select  "
                + " pp.proname AS OBJECT_NAME, "
                + " pg_get_function_arguments(pp.oid) AS OBJECT_ARG,  "
                + " CASE pg_ag.aggtranstype is null    "
                + " WHEN true THEN pg_get_functiondef(pp.oid)   "
                + " ELSE format(E'CREATE AGGREGATE %s.%s(%s) (\\n%s\\n);',     "
                + " pn.nspname, pp.proname, pg_get_function_arguments(pp.oid),     "
                + " array_to_string(       "
                + " ARRAY[        "
                + " format(E'\\tSFUNC = %s', aggtransfn::regproc)        "
                + " , format(E'\\tSTYPE = %s', format_type(aggtranstype, NULL))        "
                + " , CASE aggfinalfn WHEN '-'::regproc THEN NULL ELSE "
                + "format(E'\\tFINALFUNC = %s',aggfinalfn::text) END        "
                + " , CASE aggsortop WHEN 0 THEN NULL ELSE "
                + "format(E'\\tSORTOP = %s', oprname) END        "
                + " , CASE WHEN agginitval IS NULL THEN NULL ELSE "
                + "format(E'\\tINITCOND = \\'%s\\'', agginitval) END         "
                + " ]         "
                + " , E',\\n'      "
                + " )   "
                + " )   "
                + " END   AS OBJECT_BODY"
                + " from pg_proc pp"
                + " join pg_namespace pn on (pp.pronamespace = pn.oid)"
                + " join pg_language pl on (pp.prolang = pl.oid)"
                + " left join pg_aggregate pg_ag ON pg_ag.aggfnoid = pp.oid"
                + " left join pg_operator pg_op ON pg_ag.aggsortop = pg_op.oid"
                + " where  "
                + " pn.nspname NOT LIKE 'pg_%'  "
                + " and pn.nspname = '" + escapeSqlLiteral(schema.getName()) + "' ";

        // CHECKSTYLE:ON

        if (hasProcKindAttr) {
            // Keeps plain functions ('f') and aggregates ('a') and drops every other kind. On
            // version 10 and earlier this condition is left off.
            retVal += " and pp.prokind in ('f', 'a') ";
        }

        return retVal;

    }

    @Override
    public String getSnapshotObjectSql(
            StoredDatabaseLogic<?> storedDatabaseLogic,
            Database database) {

        Function function = (Function) storedDatabaseLogic;

        // Starts from the whole-schema query and appends one more AND condition to it.
        String all = getAddToSql(function.getSchema(), database);
        // Only pp.proname is compared (the bare name, not the "name(args)" id). Argument types are
        // not filtered here, so every overload of that name comes back.
        String functionName = function.getFunctionName() != null ? function.getFunctionName() : function.getName().replaceFirst("\\(.*", "");
        // Example: an example object named add(a integer) with no function name set yields add, so
        // the query ends with and pp.proname = 'add'.
        return String.format("%s and pp.proname = '%s' ", all, escapeSqlLiteral(functionName));

    }

    /**
     * Doubles single quotes so the value can be placed inside a SQL string literal.
     */
    private static String escapeSqlLiteral(String value) {
        // Example: o'brien becomes o''brien, and null is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Runs the schema-wide query through the inherited queryForList, then adds each resulting
     * Function to the schema as a child object.
     */
    @Override
    public void addTo(DatabaseObject examplePackage, DatabaseSnapshot snapshot)
            throws DatabaseException {
        // Only schemas hold functions; any other container is ignored, as are excluded functions.
        if (!(examplePackage instanceof Schema) || isExcluded()) {
            return;
        }

        Schema schema = (Schema) examplePackage;
        Database database = snapshot.getDatabase();

        Executor executor = Scope.getCurrentScope()
                .getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        List<Map<String, ?>> functionRows = queryForList(
                snapshot, schema, executor);

        List<StoredDatabaseLogic> functions = toObjects(schema, functionRows);

        for (StoredDatabaseLogic function : functions) {
            schema.addDatabaseObject(function);
        }

    }

    /**
     * Resolves one function from an example object. An example that has no body is looked up by
     * its bare name, and when several overloads come back, the match is made on the full
     * name(args) id.
     */
    @Override
    public StoredDatabaseLogic performSnapshotAndBuildStoredObject(
            Database database,
            StoredDatabaseLogic<?> storedDatabaseLogicExample)
            throws DatabaseException {

        //
        // An example that already carries a body is used as it is.
        //
        if (StringUtil.isNotEmpty(storedDatabaseLogicExample.getBody())) {
            return storedDatabaseLogicExample;
        }

        String sqlObject = getSnapshotObjectSql(storedDatabaseLogicExample, database);

        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        Object stored = executor.queryForList(new RawSqlStatement(sqlObject));

        List<Map<String, ?>> functionRows = castToListOfMaps(stored);

        List<StoredDatabaseLogic> functions = toObjects(storedDatabaseLogicExample.getSchema(),
                functionRows);

        // A single row is returned without any name comparison, so an example named only add still
        // resolves when add has just one overload.
        if (functions.size() == 1) {
            return functions.get(0);
        }

        // filter it down to the one we want

        for (StoredDatabaseLogic function : functions) {
            // Example: with add(integer) and add(bigint) in the schema, an example named
            // add(bigint) returns the second object. An example named just add matches neither,
            // and the method returns null.
            if (function.getName().equals(storedDatabaseLogicExample.getName())) {
                return function;
            }
        }

        return null;
    }


    /**
     * Maps each query row to a new Function whose name is the id name(args). The bare name and the
     * argument list are also kept as separate fields.
     */
    private List<StoredDatabaseLogic> toObjects(
            Schema schema,
            List<Map<String, ?>> functionRows) {

        List<StoredDatabaseLogic> objects = new ArrayList<>();

        for (Map<String, ?> row : functionRows) {

            String objectName = (String) row.get("OBJECT_NAME");
            String body = (String) row.get("OBJECT_BODY");
            String args = (String) row.get("OBJECT_ARG");

            // Null arguments become an empty string. So add with no OBJECT_ARG yields add(), and
            // add with a integer, b integer yields add(a integer, b integer).
            String id = String.format("%s(%s)", objectName, StringUtil.trimToEmpty(args));

            // Every object is marked valid, because the query reads no status.
            StoredDatabaseLogic object = createReturnObject()
                    .setSchema(schema)
                    .setName(id)
                    .setBody(body)
                    .setValid(true)
                    .setArguments(args)
                    .setFunctionName(objectName)
                    ;

            objects.add(object);
        }

        return objects;
    }
}
