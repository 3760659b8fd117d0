/*
 * Checks the objects changelog option against ObjectsChangelogEnum and records the database short
 * name in a map of scope values.
 */
package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.changelog.ObjectsChangelogEnum;

import java.util.Arrays;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.OfflineConnection;
import liquibase.exception.DatabaseException;
import liquibase.util.StringUtil;

public class ObjectsChangelogUtil {

    public static boolean validateObjectsChangelogArg(String objectsChangelogArg) {
        // The value is a comma-separated list, and every trimmed item must equal some constant's
        // text ignoring case. One unknown item makes the whole value invalid.
        String[] split = objectsChangelogArg.split(",");
        boolean found = Arrays.stream(split).allMatch(sp -> Arrays.stream(ObjectsChangelogEnum.values()).anyMatch(scopeEnum -> sp.trim().equalsIgnoreCase(scopeEnum.toString())));
        return found;
    }
    public static void putDatabaseShortNameInScope(Database database, Map<String, Object> scopeValues) throws DatabaseException {
        String databaseShortName = null;

        if (database.getConnection() instanceof OfflineConnection) {
            OfflineConnection offlineConnection = (OfflineConnection) database.getConnection();
            // Offline connections take the product name with "Offline " removed, so "Offline X"
            // becomes "X". Live ones use the database's own short name.
            databaseShortName = offlineConnection.getDatabaseProductName().replace("Offline ", "");
        } else {
            databaseShortName = database.getShortName();
        }

        scopeValues.put("databaseShortName", databaseShortName);
    }

    public static String handleObjectsChangelogString(Object input) {
        if (input == null) {
            return null;
        }
        // A non-null input must be a String or the cast fails. An invalid list throws
        // IllegalArgumentException naming the valid values in lowercase, and a valid one is
        // returned unchanged.
        String objectsChangelogString = (String) input;
        boolean found = validateObjectsChangelogArg(objectsChangelogString);

        if (!found) {
            String messageString = "\nWARNING:  Object changelogs value '" + objectsChangelogString + "' is not valid.  Valid object changelogs values include: " + StringUtil.join(ObjectsChangelogEnum.values(), ", ", (StringUtil.StringUtilFormatter<ObjectsChangelogEnum>) obj -> obj.toString().toLowerCase());
            throw new IllegalArgumentException(messageString);
        }

        return objectsChangelogString;
    }
}
