package com.dradedex.liquibase.ext.appdba.mssql.util;

import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;

/**
 * Connection details that the SQL Server native-tool changes (sqlcmd, ssisPkg) pass to their
 * clients.
 */
public final class MsSqlUtil {

    public static final String DATABASE_PASSWORD_KEY = "databasePassword";

    private MsSqlUtil() {
    }

    /**
     * The password the calling program set on the database, or null; callers then fall back to
     * integrated security.
     */
    public static String getConnectionPassword(Database database) {
        return (String) ((AbstractJdbcDatabase) database).get(DATABASE_PASSWORD_KEY);
    }

    /**
     * Case-insensitive match on the URL. The integrated form is matched without the
     * "authentication=" prefix.
     */
    public static boolean isActiveDirectoryAuthentication(Database database) {
        String url = database.getConnection().getURL().toLowerCase();
        return url.contains("authentication=activedirectorypassword")
                || url.contains("authentication=activedirectorymsi")
                || url.contains("activedirectoryintegrated");
    }
}
