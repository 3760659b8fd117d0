package com.dradedex.liquibase.ext.storedlogic.trigger.postgres;

import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import liquibase.database.Database;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

/**
 * The PostgreSQL SQL of TriggerSnapshotGenerator: table triggers from pg_trigger with
 * pg_get_triggerdef as body. Rows carry OBJECT_NAME, OBJECT_BODY, STATUS, TRIGGER_STATUS and
 * TABLE_NAME; the schema's and the trigger's names are bound as parameters. A catalog holds no
 * table triggers, so its SQL is null.
 */
public class PostgresTriggerSnapshotGenerator {

    public String getSnapshotObjectSql(DatabaseObject object, Database database) {
        if (object.getSchema() == null) {
            return null;
        }
        String sql = "select t.tgname AS OBJECT_NAME, pg_get_triggerdef(t.oid) AS OBJECT_BODY, 'VALID' AS STATUS, "
                + "CASE t.tgenabled WHEN 'D' THEN 'DISABLED' ELSE 'ENABLED' END AS TRIGGER_STATUS, c.relname AS TABLE_NAME "
                + "from pg_trigger t join pg_class c on (t.tgrelid = c.oid) join pg_namespace n on (c.relnamespace = n.oid) "
                + "where not t.tgisinternal and n.nspname = ?";
        if (object instanceof Trigger) {
            sql += " and t.tgname = ?";
        }
        return sql;
    }

    public String getAddToSql(Schema schema, Database database) {
        return "select t.tgname AS OBJECT_NAME from pg_trigger t join pg_class c on (t.tgrelid = c.oid) "
                + "join pg_namespace n on (c.relnamespace = n.oid) "
                + "where not t.tgisinternal and n.nspname = ?";
    }
}
