/*
 * Generates DROP TRIGGER SQL for Oracle, SQL Server, DB2 and Postgres. Validation gives scope a
 * different meaning per database: CATALOG or TABLE on SQL Server, CASCADE or RESTRICT on Postgres.
 * The default form uses the catalog-, schema- and name-qualified trigger. SQL Server CATALOG scope
 * switches to ON DATABASE. Postgres first emits a search-path statement and then names the trigger
 * ON schema.table followed by the scope.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import com.dradedex.liquibase.ext.storedlogic.config.Config;
import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import java.util.ArrayList;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractStoLoSqlGenerator;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

public class DropTriggerGenerator extends AbstractSqlGenerator<DropTriggerStatement> {

    @Override
    public boolean supports(DropTriggerStatement statement, Database database) {
        if (!(database instanceof OracleDatabase || database instanceof MSSQLDatabase
                || database instanceof AbstractDb2Database || database instanceof PostgresDatabase)) {
            return false;
        }
        return true;
    }

    @Override
    public ValidationErrors validate(DropTriggerStatement dropTrigger, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("triggerName", dropTrigger.getTriggerName());
        // Scope is checked only when set, and only on SQL Server and Postgres; on Oracle and DB2
        // any value passes unchecked.
        if (dropTrigger.getScope() != null) {
            if (database instanceof MSSQLDatabase) {

                if (!dropTrigger.getScope().equalsIgnoreCase("CATALOG") && !dropTrigger.getScope().equalsIgnoreCase("TABLE")) {
                    validationErrors.addError("Invalid dropTrigger scope " + dropTrigger.getScope() + ". Possible values: CATALOG, TABLE");
                }
            }

            if (database instanceof PostgresDatabase) {
                if (!dropTrigger.getScope().equalsIgnoreCase("CASCADE") && !dropTrigger.getScope().equalsIgnoreCase("RESTRICT")) {
                    validationErrors.addError("Invalid dropTrigger scope " + dropTrigger.getScope() + ". Possible values: CASCADE , RESTRICT ");
                }
            }

        }
        // Postgres drops a trigger relative to its table, so tableName is required there.
        if (database instanceof PostgresDatabase) {
            validationErrors.checkRequiredField("tableName", dropTrigger.getTableName());
        }
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(DropTriggerStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        // This delimiter is attached only to the search-path statement; the DROP statement gets
        // none.
        String endDelimiter = ";";
        List<Sql> returnSql = new ArrayList<>();

        StringBuilder sql = new StringBuilder();
        // Default target is the fully qualified trigger name, kept for Oracle, DB2, and SQL Server
        // without CATALOG scope.
        String triggerName = database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getTriggerName(), Trigger.class);
        sql.append("DROP ").append("TRIGGER ");
        // For a SQL Server database-level trigger the name stays unqualified and ON DATABASE is
        // appended.
        if (database instanceof MSSQLDatabase && statement.getScope() != null && statement.getScope().equalsIgnoreCase("CATALOG")) {
            String objectName = database.escapeObjectName(statement.getTriggerName(), Trigger.class);
            triggerName = String.format("%s ON DATABASE", objectName);
        }
        if (database instanceof PostgresDatabase) {


            // The search path is set before the drop, so it is the first statement returned for
            // Postgres.
            String schemaSetSql = generateSchemaSetSql(statement, database);

            returnSql.add(new UnparsedSql(schemaSetSql, endDelimiter));


            String objectName = database.escapeObjectName(statement.getTriggerName(), Trigger.class);
            String tableName = database.escapeObjectName(statement.getTableName(), Trigger.class);
            String schemaName = database.escapeObjectName(statement.getSchemaName(), Trigger.class);
            // A null or empty schema falls back to the connection's default schema.
            if (schemaName == null || schemaName.isEmpty()) {
                schemaName = database.getDefaultSchemaName();
            }
            String scope = statement.getScope();
            // A null scope becomes empty, leaving a trailing space. For example, trigger trg on
            // public.t with CASCADE gives DROP TRIGGER trg ON public.t CASCADE, ignoring quoting.
            if (scope == null) {
                scope = "";
            }
            triggerName = String.format("%s ON %s.%s %s", objectName, schemaName, tableName, scope);
        }
        sql.append(triggerName);
        returnSql.add(new UnparsedSql(sql.toString()));

        // Catalog sets wrap every returned statement, including the Postgres search-path
        // statement.
        if (Config.getInstance().isValidMultiCatalog(database, statement.getCatalogName())) {
            AbstractStoLoSqlGenerator.surroundWithCatalogSets(returnSql, statement.getCatalogName(), database);
        }

        return returnSql.toArray(new Sql[0]);
    }

    /**
     * Builds the search-path statement used only in the Postgres branch. An empty or null schema
     * defaults to the connection's schema. An EnterpriseDB connection gets ALTER SESSION SET and
     * any other gets plain SET; both statements end in a newline.
     */
    private String generateSchemaSetSql(DropTriggerStatement dropTriggerStatement, Database database) {
        String schemaName = dropTriggerStatement.getSchemaName();
        if (schemaName == null || schemaName.isEmpty()) {
            schemaName = database.getDefaultSchemaName();
        }


        if (database instanceof EnterpriseDBDatabase) {
            return String.format("ALTER SESSION SET SEARCH_PATH=%s\n", schemaName);
        }
        return String.format("SET SEARCH_PATH=%s\n", schemaName);
    }
}
