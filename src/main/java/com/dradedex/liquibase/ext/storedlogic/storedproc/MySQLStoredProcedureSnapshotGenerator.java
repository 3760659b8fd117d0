/*
 * Snapshots a MySQL or MariaDB stored procedure into a single object, and declares that it
 * replaces the general stored procedure snapshot generator. performSnapshotAndBuildStoredObject
 * runs the inherited per-object query, takes the name and creation text from the rows, strips the
 * DEFINER clause and normalizes line endings. When the body cannot be read, a placeholder text is
 * stored, and a warning goes to both the UI and the log. performSnapshotAndBuildStoredObject2
 * builds the body a different way: it reads per-parameter rows and prepends a generated CREATE
 * PROCEDURE header.
 */
package com.dradedex.liquibase.ext.storedlogic.storedproc;

import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;
import liquibase.util.StringUtil;

public class MySQLStoredProcedureSnapshotGenerator extends StoredProcedureSnapshotGenerator {

    /**
     * Applies only to MySQL databases. Any positive parent priority becomes 50, and a zero or
     * negative parent value passes through unchanged; all other databases get PRIORITY_NONE.
     */
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {

        if (database instanceof MySQLDatabase) {
            int parentPriority = super.getPriority(objectType, database);
            if (parentPriority > 0) {
                return 50;
            }
            return parentPriority;
        }
        return PRIORITY_NONE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<? extends SnapshotGenerator>[] replaces() {
        return new Class[] { StoredProcedureSnapshotGenerator.class };
    }

    /**
     * Always queries the database, even when the example already carries a body.
     */
    @Override
    public StoredDatabaseLogic performSnapshotAndBuildStoredObject(
            Database database,
            StoredDatabaseLogic<?> storedDatabaseLogicExample)
            throws DatabaseException {

        String sqlObject = getSnapshotObjectSql(storedDatabaseLogicExample, database);

        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        Object stored = executor.queryForList(new RawSqlStatement(sqlObject));

        List<Map<String, ?>> procedureRows = castToListOfMaps(stored);

        StringBuilder buff = new StringBuilder();
        StringBuilder warnings = new StringBuilder();
        String name = null;

        // unused at the moment we can't access status
        Boolean valid = null;

        for (Map<String, ?> row : procedureRows) {

            // convert all rows for this object into a single object

            if (name == null) {
                // The name is fixed at the first non-null Procedure value. With no rows it stays
                // null, and so does the name of the returned object.
                name = (String) row.get("Procedure");
            }
            // Only the first row reaches this block, because it always appends at least a newline
            // and the buffer is never empty again.
            if (buff.length() == 0) {
                String objectBody = (String) row.get("Create Procedure");
                // Example: CREATE DEFINER=`root`@`%` PROCEDURE `p`() becomes CREATE PROCEDURE
                // `p`(). The pattern is greedy and its dot does not cross newlines, so it matches
                // up to the last " PROCEDURE " on the same line.
                if (objectBody != null) {
                    // Remove the definer from the procedure text
                    objectBody = objectBody.replaceAll(
                            "CREATE DEFINER=(.*) PROCEDURE ", "CREATE PROCEDURE ");
                }
                else {
                    // The user can't read the procedure body
                    objectBody = " [CANNOT READ OBJECT BODY]";

                    String warningMessage = null;
                    // MariaDB is tested before MySQL so that it gets its own message. Any other
                    // database type gets the placeholder but no warning.
                    if (database instanceof MariaDBDatabase) {
                        warningMessage = "\nThe current MariaDB user does not have permissions to access Stored Logic object bodies needed for this Liquibase command.\n" +
                                "Please search the changelog for '[CANNOT READ OBJECT BODY]' to locate inaccessible objects. Learn more about altering permissions with suggested MariaDB GRANTs at https://docs.ralvizo.com/workflows/liquibase-pro/mariadbgrants.html\n";
                    } else if (database instanceof MySQLDatabase) {
                        warningMessage = "\nThe current MySQL user does not have permissions to access Stored Logic object bodies needed for this Liquibase command.\n" +
                                "Please search the changelog for '[CANNOT READ OBJECT BODY]' to locate inaccessible objects. This is potentially due to a known\n" +
                                "MySQL bug https://bugs.mysql.com/bug.php?id=22763. Learn more about altering permissions with suggested MySQL GRANTs at\n" +
                                "https://docs.ralvizo.com/workflows/liquibase-pro/mysqlgrants.html\n";
                    }

                    if (warningMessage != null) {
                        // The warning is shown to the user with a WARNING: prefix and is also
                        // logged without it.
                        Scope.getCurrentScope().getUI().sendMessage("WARNING: " + warningMessage);
                        Scope.getCurrentScope().getLog(getClass()).warning(warningMessage);
                    }
                }
                // Drops one trailing newline, LF or CRLF, and then appends exactly one, so each
                // appended text ends with a single newline.
                buff.append(objectBody.replaceFirst("\\r?\\n$", ""));
                buff.append("\n");
            }
        }

        // CRLF is replaced before a lone CR so that each Windows line break becomes one LF rather
        // than two.
        String body = buff.toString()
                .replace("\r\n", "\n") // windows is not unix
                .replace("\r", "\n") // os9 is even less unix
        ;

        // Trimming removes the added newline and any surrounding whitespace; with no rows, the
        // body is empty.
        body = StringUtil.trimToEmpty(body);

        body = StringUtil.trimToEmpty(body);

        // Only schema, name, validity and body are set, and the name comes from the query result
        // rather than from the example.
        StoredDatabaseLogic returnObject = createReturnObject()
                .setSchema(storedDatabaseLogicExample.getSchema())
                .setName(name)
                .setValid(valid)
                .setBody(body);

        return returnObject;
    }


    /**
     * Reads the columns OBJECT_NAME, STATUS, PARAMETER_MODE, PARAMETER_NAME, DATA_TYPE,
     * CHAR_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE and OBJECT_BODY from the rows of the inherited
     * query. From those rows it rebuilds a parameter signature and puts it in front of the body.
     */
    @SuppressWarnings("rawtypes")
    public StoredDatabaseLogic performSnapshotAndBuildStoredObject2(
            Database database,
            StoredDatabaseLogic<?> storedDatabaseLogicExample)
            throws DatabaseException {

        String sqlObject = getSnapshotObjectSql(storedDatabaseLogicExample, database);

        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        Object stored = executor.queryForList(new RawSqlStatement(sqlObject));

        List<Map<String, ?>> procedureRows = castToListOfMaps(stored);

        StringBuilder buff = new StringBuilder();
        StringBuilder params = new StringBuilder();
        String name = null;
        String previousName = null;

        // unused at the moment we can't access status
        Boolean valid = null;

        for (Map<String, ?> row : procedureRows) {

            // convert all rows for this object into a single object

            if (name == null) {
                name = (String) row.get("OBJECT_NAME");
                previousName = name;
            }

            // Validity is taken from the first row only. A STATUS equal to VALID gives true, and
            // anything else, including null, gives false.
            if (valid == null) {
                valid = "VALID".equals(row.get("STATUS"));
            }

            //
            // Parameters

            String dataTypeName = (String) row.get("DATA_TYPE");
            String mode = (String) row.get("PARAMETER_MODE");
            String paramName = (String) row.get("PARAMETER_NAME");

            // Rows without a parameter name add nothing to the signature, so a procedure with no
            // parameters gets an empty list.
            if (paramName != null) {

                // add to the signature for this procedure

                if (params.length() > 0) {
                    params.append(", ");
                }
                // The mode is optional; when present it comes first, as in IN p_id.
                if (mode != null) {
                    params.append(mode);
                    params.append(" ");
                }
                params.append(paramName);
                params.append(" ");
                params.append(dataTypeName.toUpperCase());

                //
                // length, or precision and scale, of the parameter type
                //
                Object length1 = row.get("CHAR_LENGTH");
                Number length2 = (Number) row.get("NUMERIC_PRECISION");
                Number length3 = (Number) row.get("NUMERIC_SCALE");

                // Character length takes precedence over numeric precision, and scale is added
                // only together with precision. Example: OUT p_name varchar with CHAR_LENGTH 50
                // gives OUT p_name VARCHAR( 50 ). IN p_id int with precision 10 and scale 0 gives
                // IN p_id INT( 10, 0 ). Entries are joined by a comma and a space.
                if (length1 != null) {
                    params.append("( ");
                    params.append(length1);
                    params.append(" )");
                } else if (length2 != null) {
                    params.append("( ");
                    params.append(length2);
                    if (length3 != null) {
                        params.append(", ");
                        params.append(length3);
                    }
                    params.append(" )");
                }
            }

            // As in the method above, only the first row's OBJECT_BODY is used, but here no
            // DEFINER clause is removed.
            if (buff.length() == 0) {
                String objectBody = (String) row.get("OBJECT_BODY");
                if (objectBody == null) {
                    // The user can't read the procedure body
                    objectBody = " [CANNOT READ OBJECT BODY]";

                    String warningMessage = null;
                    if (database instanceof MariaDBDatabase) {
                        warningMessage = "\nThe current MariaDB user does not have permissions to access Stored Logic object bodies needed for this Liquibase command.\n" +
                                "Please search the changelog for '[CANNOT READ OBJECT BODY]' to locate inaccessible objects. Learn more about altering permissions with suggested MariaDB GRANTs at https://docs.ralvizo.com/workflows/liquibase-pro/mariadbgrants.html\n";
                    } else if (database instanceof MySQLDatabase) {
                        warningMessage = "\nThe current MySQL user does not have permissions to access Stored Logic object bodies needed for this Liquibase command.\n" +
                                "Please search the changelog for '[CANNOT READ OBJECT BODY]' to locate inaccessible objects. This is potentially due to a known\n" +
                                "MySQL bug https://bugs.mysql.com/bug.php?id=22763. Learn more about altering permissions with suggested MySQL GRANTs at\n" +
                                "https://docs.ralvizo.com/workflows/liquibase-pro/mysqlgrants.html\n";
                    }

                    if (warningMessage != null) {
                        Scope.getCurrentScope().getUI().sendMessage("WARNING: " + warningMessage);
                        Scope.getCurrentScope().getLog(getClass()).warning(warningMessage);
                    }
                }
                buff.append(objectBody.replaceFirst("\\r?\\n$", ""));
                buff.append("\n");
            }
        }

        String body = buff.toString()
                .replace("\r\n", "\n") // windows is not unix
                .replace("\r", "\n") // os9 is even less unix
        ;

        body = StringUtil.trimToEmpty(body);

        // Wraps the parameters in spaced parentheses, for example " ( IN p_id INT( 10, 0 ) )", or
        // " (  )" when there are none.
        String stuff = " ( " + params.toString() + " )";

        // A blank line separates the generated header from the body. The result reads CREATE
        // PROCEDURE p ( ... ), then two newlines, then the trimmed body.
        String trailer = "\n\n";

        body = StringUtil.trimToEmpty(body);

        // prepend the procedure header with its parameter signature
        body = "CREATE PROCEDURE " + name + stuff + trailer + body;

        StoredDatabaseLogic returnObject = createReturnObject()
                .setSchema(storedDatabaseLogicExample.getSchema())
                .setName(name)
                .setValid(valid)
                .setBody(body);

        return returnObject;
    }

}
