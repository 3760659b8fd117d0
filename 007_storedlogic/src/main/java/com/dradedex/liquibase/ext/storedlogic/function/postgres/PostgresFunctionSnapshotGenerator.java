/*
 * Snapshots PostgreSQL functions and aggregates one schema at a time. getAddToSql builds a catalog
 * query returning each routine's name, argument list, regprocedure drop name and body, and
 * getSnapshotObjectSql narrows that query to one function name. addTo runs the query for a schema,
 * converts the rows through toObjects and adds each result to the schema, except the listed
 * functions in the default schema. performSnapshotAndBuildStoredObject fetches all overload
 * variants for an example and picks one.
 */
package com.dradedex.liquibase.ext.storedlogic.function.postgres;

import com.dradedex.liquibase.ext.storedlogic.OverloadableRoutineSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.StringUtils;

public class PostgresFunctionSnapshotGenerator extends OverloadableRoutineSnapshotGenerator {

	/**
	 * These names are skipped only when the schema being snapshotted is the database's default
	 * schema.
	 */
	private static final List<String > POSTGRES_EXCLUDED_PUBLIC_FUNCTIONS= Arrays.asList(
	        "pg_stat_statements"
	        ,"pg_stat_statements_reset"
	        ,"pg_buffercache_pages"
	    );
    
	@Override
	public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
		return -1;
	}
	
	public PostgresFunctionSnapshotGenerator() {
		super(Function.class, new Class[] { Schema.class });
	}

	@Override
	protected String getObjectType(Database database) {
		return "FUNCTION";
	}
	
	@Override
	protected StoredDatabaseLogic<Function> createReturnObject() {
		return new Function();
	}
	
	@Override
	public String getAddToSql(Schema schema, Database database) {
		// The prokind filter, limiting rows to plain functions 'f' and aggregates 'a', is added
		// only when the server's major version is above 10; version lookup failures are rethrown
		// unchecked.
		boolean hasProcKindAttr;
    	try {
    		hasProcKindAttr = database.getDatabaseMajorVersion() > 10;	
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		// A routine counts as an aggregate when the left join to pg_aggregate finds a row;
		// optional FINALFUNC, SORTOP and INITCOND entries are NULL when absent, and
		// array_to_string leaves NULL elements out of the generated CREATE AGGREGATE text.
		return new StringBuilder()
		.append("select ")
		        .append("  pp.proname AS OBJECT_NAME, pg_get_function_arguments(pp.oid) AS OBJECT_ARG, pp.OID::regprocedure::text as DROP_NAME, ")
		        .append(" CASE pg_ag.aggtranstype is null ")
		        .append("    WHEN true THEN pg_get_functiondef(pp.oid) ")
		        .append("   ELSE format(E'CREATE AGGREGATE %s.%s(%s) (\\n%s\\n);', ")
		        .append("     pn.nspname, pp.proname, pg_get_function_arguments(pp.oid), ")
		        .append("     array_to_string( ")
		        .append("       ARRAY[ ")
		        .append("        format(E'\\tSFUNC = %s', aggtransfn::regproc) ")
		        .append("        , format(E'\\tSTYPE = %s', format_type(aggtranstype, NULL)) ")
		        .append("        , CASE aggfinalfn WHEN '-'::regproc THEN NULL ELSE format(E'\\tFINALFUNC = %s',aggfinalfn::text) END ")
		        .append("        , CASE aggsortop WHEN 0 THEN NULL ELSE format(E'\\tSORTOP = %s', oprname) END ")
		        .append("        , CASE WHEN agginitval IS NULL THEN NULL ELSE format(E'\\tINITCOND = %s', agginitval) END ")
		        .append("         ] ")
		        .append("         , E',\\n' ")
		        .append("      ) ")
		        .append("   ) ")
		        .append("   END   AS OBJECT_BODY from pg_proc pp")
		        .append(" join pg_namespace pn on (pp.pronamespace = pn.oid) ")
		        .append("join pg_language pl on (pp.prolang = pl.oid) ")
		        .append("left join pg_aggregate pg_ag ON pg_ag.aggfnoid = pp.oid ")
		        .append("left join pg_operator pg_op ON pg_ag.aggsortop = pg_op.oid ")
		        .append("where ")
		        .append("  pn.nspname NOT LIKE 'pg_%' ")
		        .append("  and pn.nspname = '").append(escapeSqlString(schema.getName())).append("' ")
		        .append((hasProcKindAttr ? " and pp.prokind in ('f', 'a') ": ""))
		        .toString();
	}

	@Override
	public String getSnapshotObjectSql(StoredDatabaseLogic<?> storedDatabaseLogic, Database database) {
		Function function=(Function)storedDatabaseLogic;
		String all=getAddToSql(function.getSchema(), database);
		// Only the name is matched, so every overload of a function is returned; for example, name
		// f appends and pp.proname = 'f'.
		return String.format("%s and pp.proname = '%s' ", all, escapeSqlString(function.getFunctionName()));
	}

	/**
	 * Doubles single quotes so the value can be used inside a SQL string literal.
	 */
	private static String escapeSqlString(String value) {
		// For example, O'Brien becomes O''Brien.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public void addTo(DatabaseObject databaseObject, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
  
        // Returns before running any query when isExcluded() reports true.
        if(isExcluded()){
          return;
        }
      
		// Functions are only ever attached to schemas, so any other object type is ignored.
		if (!(databaseObject instanceof Schema)) {
			return;
		}
		
		Schema schema = (Schema) databaseObject;
		
		Database database = databaseSnapshot.getDatabase();
		Executor executor = ExecutorService.getInstance().getExecutor(database);

		List<Map<String, ?>> queryForListResult = queryForList(databaseSnapshot, schema, executor);
		List<StoredDatabaseLogic> sequences = toObjects(schema, queryForListResult);
		for(StoredDatabaseLogic stl: sequences){
			Function function=(Function)stl;
			//skip system public schema functions
		      if(database.getDefaultSchemaName().equalsIgnoreCase(schema.getName())
		          && POSTGRES_EXCLUDED_PUBLIC_FUNCTIONS.contains(function.getFunctionName())){
		          continue;    
		        }
		        schema.addDatabaseObject(stl);
		}
		
	}

	@Override
	public StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> storedDatabaseLogicExample) throws DatabaseException {
		//an example that already has a body is returned as it is
		if( StringUtils.isNotEmpty(storedDatabaseLogicExample.getBody()) ){
			return storedDatabaseLogicExample;
		}
		
		//get all matched and choose one
		List<StoredDatabaseLogic> functions= getAllMatchedVariants(database, storedDatabaseLogicExample);
		// A single match is returned directly; with several overloads, the one whose name,
		// including its argument list such as f(a integer), equals the example's name is chosen,
		// and null is returned when none does or nothing matched.
		if(functions.size()==1){
		  return functions.get(0);
		}
		
		//otherwise pick the variant whose name matches exactly
		for(StoredDatabaseLogic function: functions){
		  if(function.getName().equals(storedDatabaseLogicExample.getName())){
		    return function;
		  }
		}
		
		return null;
	}

	/**
     * Takes the JDBC results from the snapshot query and converts them to Function objects.
     */
    @Override
    protected List<StoredDatabaseLogic> toObjects(Schema schema, List<Map<String, ?>> rows) {
        List<StoredDatabaseLogic> objects = new ArrayList<>();

        for ( Map<String, ?> row : rows ) {
            String objectName = (String) row.get("OBJECT_NAME");
            String body = (String) row.get("OBJECT_BODY");
            String args=(String) row.get("OBJECT_ARG");
            // The lazy pattern removes a schema prefix only when a dot appears before the first
            // parenthesis, so public.f(integer) becomes f(integer), while f(public.t) stays
            // unchanged.
            String dropName = ((String) row.get("DROP_NAME")).replaceFirst("^[^(]*?\\.", "");
            // The id joins the name with its trimmed arguments, for example f(a integer), or f()
            // when the arguments are null, so overloads get distinct names.
            String id=String.format("%s(%s)", objectName, StringUtils.trimToEmpty(args));
            Function object = (Function) createReturnObject()
            		.setSchema(schema)
            		.setName(id)
                     .setBody(body)
                     .setValid(true)
                     .setFunctionName(objectName);
            object.setArguments(args);
            object.setDropName(dropName);
            objects.add(object);
        }

        return objects;
    }

}
