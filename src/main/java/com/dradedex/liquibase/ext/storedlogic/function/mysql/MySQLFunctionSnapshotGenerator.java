/*
 * Snapshots one MySQL or MariaDB function: it runs the inherited snapshot query through the jdbc
 * executor and reads the result rows. The name is taken from the first row with a non-null
 * "Function" column, and the body from the first row's "Create Function" column with its DEFINER
 * clause removed. When the body cannot be read, a placeholder is stored and a warning is sent to
 * both the UI and the log. The body's line endings are then normalised and the text is trimmed
 * before the result is built with the example object's schema.
 */
package com.dradedex.liquibase.ext.storedlogic.function.mysql;

import com.dradedex.liquibase.ext.storedlogic.function.Function;
import com.dradedex.liquibase.ext.storedlogic.function.FunctionSnapshotGenerator;

import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.StringUtil;

public class MySQLFunctionSnapshotGenerator extends FunctionSnapshotGenerator {

    @Override
    public StoredDatabaseLogic performSnapshotAndBuildStoredObject(
            Database database,
            StoredDatabaseLogic<?> storedDatabaseLogicExample) throws DatabaseException {

        final String getSql = getSnapshotObjectSql(storedDatabaseLogicExample, database);
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        List<Map<String, ?>> rs = castToListOfMaps(executor.queryForList(new RawSqlStatement(getSql)));

        StringBuilder body = new StringBuilder();
        StringBuilder create = new StringBuilder();
        String name = null;
        // valid is never assigned, so setValid receives null.
        Boolean valid = null;

        for (Map<String, ?> sproc : rs) {
            if (name == null) {
                name = (String)sproc.get("Function");
            }

            // After the first row the body always holds either text or the placeholder plus "\n",
            // so later rows never change the body; they can only supply the name.
            if (body.length() == 0) {
                String objectBody = (String)sproc.get("Create Function");

                if (objectBody != null) {
                    // The pattern is greedy and matches within a single line, so "CREATE
                    // DEFINER=`u`@`%` FUNCTION `f`()" becomes "CREATE FUNCTION `f`()".
                    objectBody = objectBody.replaceAll("CREATE DEFINER=(.*) FUNCTION ", "CREATE FUNCTION ");
                } else {
                    // A missing body usually means the user lacks permission; the placeholder text
                    // lets users search the changelog for unreadable objects.
                    objectBody = " [CANNOT READ OBJECT BODY]";
                    String warningMessage = null;
                    // MariaDB is tested first, so a database that matches both tests gets the
                    // MariaDB text.
                    if (database instanceof MariaDBDatabase) {
                        warningMessage = "\nThe current MariaDB user does not have permissions to access Stored Logic object bodies needed for this Liquibase command.\n"
                            + "Please search the changelog for '[CANNOT READ OBJECT BODY]' to locate inaccessible objects. Learn more about altering permissions with suggested MariaDB GRANTs at https://docs.ralvizo.com/workflows/liquibase-pro/mariadbgrants.html\n";
                    } else if (database instanceof MySQLDatabase) {
                        warningMessage = "\nThe current MySQL user does not have permissions to access Stored Logic object bodies needed for this Liquibase command.\n"
                            + "Please search the changelog for '[CANNOT READ OBJECT BODY]' to locate inaccessible objects. This is potentially due to a known\n"
                            + " MySQL bug https://bugs.mysql.com/bug.php?id=22763. Learn more about altering permissions with suggested MySQL GRANTs at\n"
                            + "https://docs.ralvizo.com/workflows/liquibase-pro/mysqlgrants.html\n";
                    }

                    Scope.getCurrentScope().getUI().sendMessage("WARNING: " + warningMessage);
                    Scope.getCurrentScope().getLog(getClass()).warning(warningMessage);
                }

                // One trailing newline (with optional \r) is removed before a single "\n" is
                // appended.
                body.append(objectBody.replaceFirst("\\r?\\n$", "")).append("\n");
            }
        }

        // CRLF and lone CR both become LF, then the text is trimmed. With an empty result set, the
        // name stays null and the body becomes "".
        body = new StringBuilder(StringUtil.trimToEmpty(StringUtil.trimToEmpty(body.toString().replace("\r\n", "\n").replace("\r", "\n"))));

        StoredDatabaseLogic storedDatabaseLogic = createReturnObject()
                            .setSchema(storedDatabaseLogicExample.getSchema())
                            .setName(name)
                            .setValid(valid)
                            .setBody(body.toString());
        return storedDatabaseLogic;

    }
}
