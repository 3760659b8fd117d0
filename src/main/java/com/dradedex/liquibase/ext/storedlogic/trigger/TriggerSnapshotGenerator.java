/*
 * Snapshots database triggers for Oracle, SQL Server, MySQL, DB2 LUW, DB2 on z/OS and PostgreSQL.
 * getPriority turns the generator off for every other database. addTo and snapshotObject share one
 * path: getSnapshotObjectSql builds a query for the current vendor, toStatement binds any
 * parameters, the JDBC executor runs it, and rowToObject turns each row into a Trigger. Every
 * vendor query aliases its columns to the same names (OBJECT_NAME, OBJECT_BODY, STATUS, TABLE_NAME
 * and others), so one mapper serves them all. PostgreSQL query text comes from
 * PostgresTriggerSnapshotGenerator.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger;

import com.dradedex.liquibase.ext.storedlogic.AbstractStoredDatabaseLogicSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.trigger.postgres.PostgresTriggerSnapshotGenerator;

import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.Table;
import liquibase.util.JdbcUtil;
import liquibase.util.StringUtil;

public class TriggerSnapshotGenerator extends AbstractStoredDatabaseLogicSnapshotGenerator {

    public TriggerSnapshotGenerator() {
        // Trigger is the type this generator snapshots, and Schema and Catalog are passed as the
        // other types, matching the two container cases that addTo handles.
        super(Trigger.class, new Class[]{Schema.class, Catalog.class});
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Only the listed databases get the parent's priority. Any other database gets
        // PRIORITY_NONE, so this generator is never picked for it.
        if (database instanceof OracleDatabase || database instanceof MSSQLDatabase ||
                database instanceof MySQLDatabase || database instanceof DB2Database || database instanceof Db2zDatabase ||
                // Exclude Cockroach DB, overlapping type with Postgres
                (database instanceof PostgresDatabase && !(database instanceof CockroachDatabase))) {
            return super.getPriority(objectType, database);
        }
        return PRIORITY_NONE;
    }

    @Override
    protected void addTo(DatabaseObject databaseObject, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        if (isExcluded()) {
            return;
        }
        Database database = databaseSnapshot.getDatabase();
        // Catalogs are scanned only on SQL Server and PostgreSQL, while schemas are scanned on
        // every supported database. Any other container falls through and nothing is added.
        if ((databaseObject instanceof Catalog && database instanceof MSSQLDatabase) ||
                (databaseObject instanceof Catalog && database instanceof PostgresDatabase) ||
                (databaseObject instanceof Schema)) {

            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                    .getExecutor("jdbc", database);

            String snapshotObjectSql = getSnapshotObjectSql(databaseObject, database);
            // A null or empty query means there is nothing to scan, so no statement is run.
            if (snapshotObjectSql == null || snapshotObjectSql.isEmpty())
                return;

            List<Map<String, ?>> rs = executor.queryForList(toStatement(snapshotObjectSql, databaseObject, database));
            for (Map<String, ?> row : rs) {
                StoredDatabaseLogic object = rowToObject(row, databaseObject, database);
                // Rows that rowToObject drops (no body found) and rows the database reports as
                // system objects are skipped. The rest go into whichever container was passed in,
                // so a trigger found through a Catalog has a catalog but no schema.
                if (object != null && !database.isSystemObject(object)) {
                    if (databaseObject instanceof Schema)
                        ((Schema)databaseObject).addDatabaseObject(object);
                    else
                        ((Catalog)databaseObject).addDatabaseObject(object);
                }
            }
        }
    }

    /**
     * Returns the vendor query for a Schema, a Catalog or a single Trigger. A Trigger adds a
     * filter on its name, corrected by correctObjectName so the case matches the database's stored
     * form. Unknown databases throw UnexpectedLiquibaseException instead of returning null.
     */
    protected String getSnapshotObjectSql(DatabaseObject object, Database database) {
        String sql;
        if (database instanceof PostgresDatabase) {
            // Returns at once, because the PostgreSQL text is complete and its parameters are
            // bound later in toStatement.
            return new PostgresTriggerSnapshotGenerator().getSnapshotObjectSql(object, database);
        } else if (database instanceof MSSQLDatabase) {
            // STATUS is the constant 'VALID', so rowToObject always marks SQL Server triggers as
            // valid. IS_DISABLED is read later as a Boolean, and uses_quoted_identifier ends up as
            // an attribute on the Trigger.
            sql = "SELECT sys.triggers.name AS OBJECT_NAME, OBJECT_DEFINITION(sys.triggers.object_id) AS OBJECT_BODY, "
                    + "sys.triggers.create_date AS CREATED, sys.triggers.modify_date AS LAST_MODIFIED, "
                    + "'VALID' as STATUS, IS_DISABLED as IS_DISABLED, parent.name as TABLE_NAME, uses_quoted_identifier "
                    + "FROM sys.triggers "
                    + "LEFT OUTER JOIN sys.objects on sys.objects.object_id=sys.triggers.object_id "
                    + "LEFT OUTER JOIN sys.all_objects parent ON triggers.parent_id = parent.object_id "
                    + "LEFT OUTER JOIN sys.sql_modules ON sql_modules.object_id=triggers.object_id";

            // Catalogs get no schema join. For a schema or a trigger, the join limits results to
            // one schema. When JDBC name resolution gives null, the database's default schema name
            // is used instead.
            if (!(object instanceof Catalog)) {
                String jdbcSchemaName = ((MSSQLDatabase) database).getJdbcSchemaName(object.getSchema().toCatalogAndSchema());
                if (jdbcSchemaName == null)
                    jdbcSchemaName = database.getDefaultSchemaName();
                sql += " INNER JOIN sys.schemas ON sys.objects.schema_id = sys.schemas.schema_id and sys.schemas.name='"
                        + jdbcSchemaName + "' ";
            }

            if (object instanceof Trigger) {
                sql += " where sys.triggers.name='" + database.correctObjectName(object.getName(), Trigger.class) + "'";
            } else if (object instanceof Schema) {
                // Adds nothing, because the schema join above already does the filtering.
                sql += "";
            } else if (object instanceof Catalog) {
                // Catalog scans keep only the rows whose parent_class is 0.
                sql += " where parent_class=0";
            }
        } else if (database instanceof DB2Database) {
            // The schema filter uses the object's schema's catalog name. The VALID column comes
            // back as STATUS, and rowToObject compares it with "Y".
            sql =
                "SELECT TRIGNAME AS OBJECT_NAME, " +
                "CREATE_TIME AS CREATED, " +
                "ALTER_TIME AS LAST_MODIFIED, " +
                "VALID AS STATUS, " +
                "TEXT AS OBJECT_BODY, " +
                "TABNAME AS TABLE_NAME, " +
                "ENABLED " +
                "FROM SYSCAT.TRIGGERS WHERE TRIGSCHEMA='" + database.correctObjectName(object.getSchema().getCatalogName(), Catalog.class) + "'";

            try {
                // On major versions below 10, ALTER_TIME is removed from the select list and
                // ENABLED is replaced by the literal 'Y', so every trigger reads as enabled. For
                // example, version 9.7 has major 9 and takes this branch. If the version lookup
                // throws, the full query is kept.
                int dbMajorVersion = database.getDatabaseMajorVersion();
                if (dbMajorVersion < 10) {
                    sql = sql.replace("ALTER_TIME AS LAST_MODIFIED,", "");
                    sql = sql.replace("ENABLED", "'Y' AS ENABLED");
                }
            } catch (DatabaseException e) {
                // do nothing
            }
            if (object instanceof Trigger) {
                sql += " AND TRIGNAME='" + database.correctObjectName(object.getName(), Trigger.class) + "'";
            }
        } else if (database instanceof Db2zDatabase) {
            // STATUS and ENABLED are both the literal 'Y', so every trigger found here is marked
            // valid and enabled. The schema and the trigger name are upper-cased before being
            // compared.
            sql =
                "SELECT NAME AS OBJECT_NAME, " +
                "CREATEDTS AS CREATED, "+
                "ALTEREDTS AS LAST_MODIFIED, "+
                "'Y' AS STATUS, "+
                "STATEMENT AS OBJECT_BODY, "+
                "TBNAME AS TABLE_NAME, "+
                "'Y' AS ENABLED "+
                "FROM SYSIBM.SYSTRIGGERS "+
                "WHERE SCHEMA='" + database.correctObjectName(object.getSchema().getCatalogName(), Catalog.class).toUpperCase() + "'";

            if (object instanceof Trigger) {
                sql += " AND NAME='" + database.correctObjectName(object.getName(), Trigger.class).toUpperCase() + "'";
            }
        } else if (database instanceof OracleDatabase) {
            // Joins ALL_OBJECTS with ALL_TRIGGERS on both name and owner. STATUS is the object's
            // validity and TRIGGER_STATUS its enabled state. TRIGGER_OWNER and TRIGGER_DESCRIPTION
            // are used by rowToObject to rebuild a CREATE OR REPLACE statement.
            sql =
                "select OBJECT_NAME, CREATED, LAST_DDL_TIME AS LAST_MODIFIED, ALL_OBJECTS.STATUS, ALL_TRIGGERS.STATUS as TRIGGER_STATUS, trigger_body AS OBJECT_BODY, "
                    + "ACTION_TYPE, WHEN_CLAUSE, REFERENCING_NAMES, COLUMN_NAME, TABLE_NAME, BASE_OBJECT_TYPE, "
                    + "all_triggers.owner as TRIGGER_OWNER, TABLE_OWNER, TRIGGERING_EVENT, TRIGGER_TYPE, DESCRIPTION as TRIGGER_DESCRIPTION "
                    + "from ALL_OBJECTS " + "join all_triggers on trigger_name=object_name "
                    + "and all_triggers.owner=all_objects.owner " + "where object_type='TRIGGER' "
                    + "and all_triggers.owner='"
                    + database.correctObjectName(object.getSchema().getCatalogName(), Catalog.class) + "'";
            if (object instanceof Trigger) {
                String objectName = database.correctObjectName(object.getName(), Trigger.class);
                sql += " and trigger_name='" + objectName + "'";
            }
        } else if (database instanceof MySQLDatabase) {
            // The filter is on the schema's name, and on the trigger's name for a trigger.
            String jdbcSchemaName = object.getSchema().getName();
            // action_timing is aliased as WHEN_CLAUSE and event_manipulation as TRIGGERING_EVENT,
            // and rowToObject splices both into a CREATE TRIGGER statement. The trigger name stays
            // a ? placeholder, bound in toStatement.
            sql = "select action_statement as OBJECT_BODY, trigger_name as OBJECT_NAME, event_object_table as TABLE_NAME, " +
                  "event_object_schema as TABLE_OWNER, event_manipulation as TRIGGERING_EVENT, action_timing as WHEN_CLAUSE " +
                  "FROM INFORMATION_SCHEMA.TRIGGERS WHERE trigger_schema = '"+ jdbcSchemaName +"'" +
                  ((object instanceof Trigger) ? " AND trigger_name = ?" : "") + ";";
        } else {
            throw new UnexpectedLiquibaseException("Unsupported database for trigger snapshot: " + database.getShortName());
        }

        return sql;
    }

    /**
     * On PostgreSQL the schema's name, then the trigger's name, are the query's parameters; on
     * MySQL the trigger's name is.
     */
    @Override
    protected SqlStatement toStatement(String sql, DatabaseObject object, Database database) {
        // For a Schema, the single value bound is its own name. For a Catalog or a Trigger, two
        // values are bound in order: the object's schema name, then the object's own name.
        if (database instanceof PostgresDatabase) {
            return object instanceof Schema ? new RawParameterizedSqlStatement(sql, object.getName())
                    : new RawParameterizedSqlStatement(sql, object.getSchema().getName(), object.getName());
        }
        if (database instanceof MySQLDatabase && object instanceof Trigger) {
            return new RawParameterizedSqlStatement(sql, object.getName());
        }
        // Every other database has its values written into the SQL text, so the parent's statement
        // is used.
        return super.toStatement(sql, object, database);
    }

    /**
     * Builds the query that lists only trigger names (OBJECT_NAME) in one schema. Oracle and any
     * other database not named here fall back to the parent's query.
     */
    @Override
    protected String getAddToSql(Schema schema, Database database) throws DatabaseException {
        if (database instanceof PostgresDatabase) {
            return new PostgresTriggerSnapshotGenerator().getAddToSql(schema, database);
        } else if (database instanceof MSSQLDatabase) {
            // Falls back to the default schema name, in the same way as the schema join in
            // getSnapshotObjectSql.
            String jdbcSchemaName = ((MSSQLDatabase) database).getJdbcSchemaName(schema.toCatalogAndSchema());
            if (jdbcSchemaName == null)
                jdbcSchemaName = database.getDefaultSchemaName();
            return "SELECT  sys.objects.name AS OBJECT_NAME FROM sys.objects INNER JOIN sys.schemas " +
                    "ON sys.objects.schema_id = sys.schemas.schema_id and sys.schemas.name='" + jdbcSchemaName + "' " +
                    "where type_desc='SQL_TRIGGER'";
        } else if (database instanceof DB2Database) {
            return "SELECT TRIGNAME AS OBJECT_NAME FROM SYSCAT.TRIGGERS WHERE TRIGSCHEMA='"
                + ((DB2Database)database).getJdbcSchemaName(schema.toCatalogAndSchema()) + "'";
        } else if (database instanceof Db2zDatabase) {
            return "SELECT NAME AS OBJECT_NAME FROM SYSIBM.SYSTRIGGERS "+
                   "WHERE SCHEMA='" + ((Db2zDatabase)database).getJdbcSchemaName(schema.toCatalogAndSchema()) + "'";
        } else if (database instanceof MySQLDatabase) {
       	    String jdbcSchemaName = ((MySQLDatabase) database).getJdbcSchemaName(schema.toCatalogAndSchema());
            return "SELECT TRIGGER_NAME as OBJECT_NAME FROM INFORMATION_SCHEMA.TRIGGERS " +
                "WHERE TRIGGER_SCHEMA='" + jdbcSchemaName + "'";
        }
        else {
            return super.getAddToSql(schema, database);
        }
    }

    /**
     * An example trigger that already has a body is returned unchanged. Otherwise it is looked up
     * by name: no rows gives null, meaning the trigger is absent, and exactly one row is mapped
     * into a Trigger.
     */
    @Override
    protected DatabaseObject snapshotObject(DatabaseObject databaseObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        Trigger example = (Trigger) databaseObject;
        if (example.getBody() == null) {
            Database database = snapshot.getDatabase();
            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                    .getExecutor("jdbc", database);

            String sql = getSnapshotObjectSql(databaseObject, database);
            List<Map<String, ?>> rows = executor.queryForList(toStatement(sql, databaseObject, database));
            if (rows.size() == 0) {
                return null;
            }
            try {
                // Zero rows were already handled above, so this rejects a result with several
                // rows. The error is logged together with the query, then rethrown.
                JdbcUtil.requiredSingleResult(rows);
            } catch (DatabaseException e) {
                Scope.getCurrentScope().getLog(getClass()).severe("Error snapshotting " + example + " with result set of " + sql, e);
                throw e;
            }
            Map<?, ?> row = rows.get(0);
            // Passes the example's schema as the container, so the result has a schema and no
            // catalog. It can still be null if no body is found.
            return rowToObject(row, databaseObject.getSchema(), database);
        }
        return databaseObject;
    }

    /**
     * Columns a vendor's query does not select come back as null and leave the matching Trigger
     * fields null. Returns null when no body can be obtained, and callers treat that as "skip this
     * row".
     */
    private Trigger rowToObject(Map<?, ?> row, DatabaseObject container, Database database) {

        String body = (String) row.get("OBJECT_BODY");
        String name = (String) row.get("OBJECT_NAME");
        // AbstractDb2Database covers DB2 LUW and DB2 on z/OS
        Boolean valid;
        if (database instanceof AbstractDb2Database) {
            // On DB2 LUW this STATUS value is the VALID column, and on z/OS it is the literal 'Y'.
            // Only an exact "Y" counts as valid.
            valid = row.get("STATUS").equals("Y");
        } else if (database instanceof MySQLDatabase) {
            // MySQL reports no trigger status, so triggers are always treated as valid
            valid = Boolean.TRUE;
        } else {
            // Reached for SQL Server, Oracle and PostgreSQL, where only an exact "VALID" counts as
            // valid.
            valid = row.get("STATUS").equals("VALID");
        }

        boolean disabled;
        if (database instanceof OracleDatabase || database instanceof PostgresDatabase) {
            // Any TRIGGER_STATUS other than exactly "ENABLED" counts as disabled. For example,
            // Oracle's "DISABLED" gives disabled = true.
            disabled = !row.get("TRIGGER_STATUS").equals("ENABLED");
        } else if (database instanceof AbstractDb2Database) {
            // ENABLED = 'Y' means enabled, anything else means disabled
            disabled = !row.get("ENABLED").equals("Y");
        } else if (database instanceof MySQLDatabase) {
            // MySQL reports no trigger status, so triggers are always treated as enabled
            disabled = false;
        } else {
            // Only SQL Server reaches this branch, and its IS_DISABLED value is cast straight to
            // Boolean.
            disabled = (Boolean) row.get("IS_DISABLED");
        }

        String actionType = (String) row.get("ACTION_TYPE");
        String whenClause = (String) row.get("WHEN_CLAUSE");
        String referencingNames = (String) row.get("REFERENCING_NAMES");
        String columnName = (String) row.get("COLUMN_NAME");
        String tableName = (String) row.get("TABLE_NAME");
        String baseObjectType = (String) row.get("BASE_OBJECT_TYPE");
        String tableOwner = (String) row.get("TABLE_OWNER");
        String triggeringEvent = (String) row.get("TRIGGERING_EVENT");
        String triggerType = (String) row.get("TRIGGER_TYPE");
        Schema schema = null;
        Catalog catalog = null;

        // Any container that is not a Schema is cast to Catalog.
        if (container instanceof Schema) {
            schema = (Schema) container;
        } else {
            catalog = (Catalog) container;
        }

        // On SQL Server, a null body gets a second lookup through catalog views. It rebuilds a CREATE
        // TRIGGER ... AS EXTERNAL NAME statement from the trigger's assembly, class and method.
        if (body == null && database instanceof MSSQLDatabase) {
            try {
                // With a schema container the name is prefixed with the schema's text and a dot,
                // so object_id resolves within that schema. Under a catalog the bare name is used.
                String fullyQualifiedName = name;
                if (schema != null) {
                    fullyQualifiedName = schema + "." + fullyQualifiedName;
                }
                Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                        .getExecutor("jdbc", database);
                List<Map<String, ?>> clrEvents = executor.queryForList(new RawSqlStatement(
                        "SELECT sp.name AS [sp_name], schema_name(sp.schema_id) as schema_name, table_obj.name as [table_name], " +
                                "schema_name(table_obj.schema_id) as [table_schema], events.type_desc as [type_desc], " +
                                "sp.type as object_type, " +
                                "case when amsp.object_id is null then N'''' else asmblsp.name end AS [AssemblyName], " +
                                "case when amsp.object_id is null then N'''' else amsp.assembly_class end AS [ClassName], " +
                                "case when amsp.object_id is null then N'''' else amsp.assembly_method end AS [MethodName], " +
                                "sp.object_id AS [object_id] " +
                                "FROM sys.all_objects AS sp " +
                                "JOIN sys.triggers AS triggers on triggers.object_id=sp.object_id " +
                                "LEFT OUTER JOIN sys.objects AS table_obj on table_obj.object_id=triggers.parent_id " +
                                "LEFT OUTER JOIN sys.assembly_modules AS amsp ON amsp.object_id = sp.object_id " +
                                "LEFT OUTER JOIN sys.assemblies AS asmblsp ON asmblsp.assembly_id = amsp.assembly_id " +
                                "LEFT OUTER JOIN sys.events AS events ON events.object_id = sp.object_id " +
                                "WHERE sp.object_id=object_id('" + fullyQualifiedName + "')"
                ));
                // The first row supplies the names and the assembly, class and method. Each row
                // adds one event type, so rows with INSERT and UPDATE give "FOR INSERT, UPDATE".
                // If no rows come back, body stays null and the trigger is dropped below.
                if (clrEvents.size() > 0) {
                    Map<String, ?> clrObject = clrEvents.get(0);

                    body = "CREATE TRIGGER " + alwaysQuoteDatabaseObject(null, (String) clrObject.get(
                            "SCHEMA_NAME"), (String) clrObject.get("SP_NAME"), Trigger.class,
                            database) + " ON " + alwaysQuoteDatabaseObject(null, (String) clrObject.get(
                            "TABLE_SCHEMA"), (String) clrObject.get("TABLE_NAME"), Table.class,
                            database) + " FOR ";

                    body += StringUtil.join(clrEvents, ", ", new StringUtil.StringUtilFormatter<Map<String, ?>>() {
                        @Override
                        public String toString(Map<String, ?> obj) {
                            return (String) obj.get("TYPE_DESC");
                        }
                    });

                    body += " AS EXTERNAL NAME " + clrObject.get("ASSEMBLYNAME") + ".[" + clrObject.get(
                            "CLASSNAME") + "]." + clrObject.get("METHODNAME");
                }

            } catch (DatabaseException e) {
                // rowToObject declares no checked exceptions, so query failures are wrapped in an
                // unchecked exception.
                throw new RuntimeException(e);
            }
        }
        if (body == null) {
            // The trigger is logged and left out rather than failing the whole snapshot.
            Scope.getCurrentScope().getLog(getClass()).severe("Omitting " + getObjectType(database).toLowerCase() + " '" + name
                    + "': OBJECT_BODY is null. Null OBJECT_BODY values are often due to permission issues");
            return null;
        }
        // Turns CRLF and lone CR into LF, then trims the ends, so bodies compare the same whatever
        // line endings the database stored.
        body = StringUtil.trimToNull(StringUtil.trimToEmpty(body.replace("\r\n", "\n").replace("\r", "\n")));

        if (database instanceof OracleDatabase) {
            // The description holds the trigger header. The first owner prefix, optionally quoted
            // and matched in any case, is removed along with its dot. For example, owner APP turns
            // "APP.TRG_X BEFORE INSERT ON T" into "TRG_X BEFORE INSERT ON T". Then a WHEN clause
            // is appended if present, and the header goes in front of the body.
            String triggerDescription = (String) row.get("TRIGGER_DESCRIPTION");
            triggerDescription = triggerDescription.replaceFirst("(?i)\"?" + row.get(
                    "TRIGGER_OWNER") + "\"?\\.", "");
            if (whenClause != null) {
                triggerDescription += "WHEN (" + whenClause + ") ";
            }
            body = "CREATE OR REPLACE TRIGGER " + triggerDescription + body;
        } else if (database instanceof MySQLDatabase) {
            // whenClause holds the timing and triggeringEvent the event, which gives, for example,
            // "CREATE TRIGGER trg BEFORE INSERT ON orders FOR EACH ROW <body>".
            body = "CREATE TRIGGER " + name + " " + whenClause + " " + triggeringEvent + " ON " + tableName + " FOR EACH ROW " + body + "\n";
        }

        Schema tableSchema = null;
        // A TABLE_OWNER value becomes a Schema with no catalog. Without that column, tableSchema
        // stays null.
        if (tableOwner != null) {
            tableSchema = new Schema(tableOwner, null);
        }

        Trigger trigger = new Trigger().setSchema(schema).setCatalog(catalog).setName(name).setValid(valid).setBody
                (body).setDisabled(disabled).setActionType(actionType).setWhenClause(whenClause).setReferencingNames
                (referencingNames).setColumnName(columnName).setTableName(tableName).setBaseObjectType(baseObjectType)
                .setTableSchema(tableSchema).setTriggeringEvent(triggeringEvent).setTriggerType(triggerType);

        if (database instanceof MSSQLDatabase) {
            // The raw value is stored under the "usesQuotedIdentifier" key, and only for SQL
            // Server.
            trigger.setAttribute("usesQuotedIdentifier", row.get("USES_QUOTED_IDENTIFIER"));
        }

        return trigger;
    }

    @Override
    protected String getObjectType(Database database) {
        // This value, lower-cased, names the object kind in the log message about an omitted
        // trigger.
        return "TRIGGER";
    }

    @Override
    protected StoredDatabaseLogic<?> createReturnObject() {
        return new Trigger();
    }
}
