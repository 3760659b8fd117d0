package com.dradedex.liquibase.ext.storedlogic;

import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.core.SnowflakeDatabase;
import liquibase.diff.output.changelog.AbstractChangeGenerator;
import liquibase.diff.output.changelog.ChangedObjectChangeGenerator;
import liquibase.structure.DatabaseObject;

/**
 * Base of the generators that re-create stored logic whose body differs.
 */
public abstract class AbstractChangedStoredLogicChangeGenerator extends AbstractChangeGenerator implements ChangedObjectChangeGenerator {

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        return null;
    }

    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        return null;
    }

    /**
     * Turns the leading CREATE of a body into CREATE OR REPLACE on the databases that have it
     * (Oracle, PostgreSQL, DB2, MariaDB, Snowflake), so the existing object is replaced. A body
     * that already says CREATE OR REPLACE, and the body on other databases (SQL Server replaces
     * through replaceIfExists), is returned as it is.
     */
    protected String convertToReplace(String body, Database database) {
        if (body == null || !(database instanceof OracleDatabase || database instanceof PostgresDatabase
                || database instanceof AbstractDb2Database || database instanceof MariaDBDatabase || database instanceof SnowflakeDatabase)) {
            return body;
        }
        return body.replaceFirst("(?is)^(\\s*(?:--[^\\n]*\\n\\s*|/\\*.*?\\*/\\s*)*)CREATE\\s+(?!OR\\s+REPLACE\\b)", "$1CREATE OR REPLACE ");
    }
}
