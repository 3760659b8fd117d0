/*
 * Snapshots Snowflake stored procedures from INFORMATION_SCHEMA.PROCEDURES and rebuilds each
 * definition with GET_DDL. getAddToSql lists the procedure names in a schema.
 * performSnapshotAndBuildStoredObject runs getSnapshotObjectSql to get one row per overload
 * sharing the example's name. For each row it turns the argument signature into a type list with
 * parseArguments, then fetches that overload's DDL through getBody. All the DDL texts are joined
 * into a single body on the returned object. On Snowflake this generator replaces the generic
 * StoredProcedureSnapshotGenerator.
 */
package com.dradedex.liquibase.ext.storedlogic.storedproc;

import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.SnowflakeDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;
import liquibase.util.StringUtil;

public class SnowflakeStoredProcedureSnapshotGenerator extends StoredProcedureSnapshotGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Returns 50 only when the parent generator would handle this object type; otherwise it
        // passes on the parent's non-positive value, so unsupported types stay unsupported.
        if (database instanceof SnowflakeDatabase) {
            int parentPriority = super.getPriority(objectType, database);
            if (parentPriority > 0) {
                return 50;
            }
            return parentPriority;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        return new Class[]{
                StoredProcedureSnapshotGenerator.class
        };
    }

    public String parseArguments(String argument){
        // Drops every word that is followed by whitespace, which leaves only the types. For
        // example "(A NUMBER, B VARCHAR)" becomes "(NUMBER, VARCHAR)", because "A " and "B " match
        // but "NUMBER," ends in a comma.
        return argument.replaceAll("\\w+\\s", "");
    }

    public String getBody(StoredDatabaseLogic<?> storedDatabaseLogicExample, String arguments, Database database) throws DatabaseException {
        // The type list is appended right after the escaped name, so GET_DDL receives something
        // like SCH.PROC(NUMBER, VARCHAR) and can pick out one overload by its signature.
        String sql = " SELECT GET_DDL('procedure', '"
                        + database.escapeObjectName(storedDatabaseLogicExample.getSchema().getCatalogName(), storedDatabaseLogicExample.getSchema().getName(), storedDatabaseLogicExample.getName(), StoredProcedure.class)
                        + arguments
                        + "')";

        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        // Expects the query to give back one value: the DDL text of that single procedure.
        return executor.queryForObject(new RawSqlStatement(sql), String.class);
    }

    @Override
    public StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> storedDatabaseLogicExample) throws DatabaseException {
        String snapshotObjectSql = getSnapshotObjectSql(storedDatabaseLogicExample, database);
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

        // Each returned row is one overload of the same procedure name.
        Object queryForList = executor.queryForList(new RawSqlStatement(snapshotObjectSql));
        List<Map<String, ?>> rs = castToListOfMaps(queryForList);

        StringBuilder body = new StringBuilder();
        String name = null;
        for (Map<String, ?> row : rs) {
            // The name comes from the first row only. With no rows it stays null and the body ends
            // up empty.
            if (name == null) {
                name = (String) row.get("OBJECT_NAME");
            }

            String arguments = parseArguments((String) row.get("OBJECT_ARG"));
            String objectBody = getBody(storedDatabaseLogicExample, arguments, database);
            // Strips one trailing line break from each DDL before adding "\n", so consecutive
            // overloads are separated by exactly one newline.
            body.append(objectBody.replaceFirst("\\r?\\n$", "")).append("\n");
        }

        // Turns CRLF and lone CR into LF, then trims, so bodies compare the same whatever line
        // endings the server returns.
        body = new StringBuilder(StringUtil.trimToEmpty(body.toString().replace("\r\n", "\n").replace("\r","\n")));

        StoredDatabaseLogic storedDatabaseLogic = createReturnObject()
                .setSchema(storedDatabaseLogicExample.getSchema())
                .setName(name)
                .setBody(body.toString());

        return storedDatabaseLogic;
    }

    @Override
    protected String getAddToSql(Schema schema, Database database)  throws DatabaseException{
        return "SELECT PROCEDURE_NAME AS OBJECT_NAME FROM INFORMATION_SCHEMA.PROCEDURES " +
                        "where PROCEDURE_SCHEMA='" + schema.getName() + "'";
    }

    @Override
    protected String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) throws DatabaseException {
        // The schema and procedure names are placed inside quoted literals, so they must match the
        // stored values exactly, including case.
        return "SELECT PROCEDURE_SCHEMA AS OBJECT_SCHEMA, PROCEDURE_NAME AS OBJECT_NAME, ARGUMENT_SIGNATURE as OBJECT_ARG FROM INFORMATION_SCHEMA.PROCEDURES " +
                "WHERE PROCEDURE_SCHEMA='" + example.getSchema().getName() + "' AND PROCEDURE_NAME='" + example.getName() + "'";
    }
}
