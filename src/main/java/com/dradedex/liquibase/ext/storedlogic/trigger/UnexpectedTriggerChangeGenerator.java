/*
 * Builds a DropTriggerChange for a trigger found only in the comparison database. It copies the
 * trigger's name and table, chooses SQL Server's CATALOG scope for database-level triggers, and
 * adds catalog and schema names as the diff output settings allow.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger;

import com.dradedex.liquibase.ext.storedlogic.AbstractUnexpectedStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.DropTriggerChange;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;

/**
 * Produces a DropTriggerChange for a trigger found only in the comparison database, where that
 * database can run it.
 */
public class UnexpectedTriggerChangeGenerator extends AbstractUnexpectedStoredLogicChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (Trigger.class.isAssignableFrom(objectType)) {
            return 101;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixUnexpected(DatabaseObject unexpectedObject, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        Trigger trigger = (Trigger) unexpectedObject;
        DropTriggerChange change = new DropTriggerChange();
        change.setTriggerName(trigger.getName());
        change.setTableName(trigger.getTableName());
        if (comparisonDatabase instanceof MSSQLDatabase && trigger.getCatalog() != null) {
            // On SQL Server, a trigger with a catalog set is a database-level trigger, so the drop
            // targets CATALOG scope; on other databases scope stays null.
            change.setScope("CATALOG");
        }
        if (control.getIncludeCatalog()) {
            // The trigger's own catalog wins; when it is absent, the catalog of the trigger's
            // schema is used.
            change.setCatalogName(trigger.getCatalog() == null ? trigger.getSchema().getCatalogName() : trigger.getCatalog().getName());
        }
        // The schema name is added only when a schema exists, which skips database-level triggers.
        if (control.getIncludeSchema() && trigger.getSchema() != null) {
            change.setSchemaName(trigger.getSchema().getName());
        }
        // If the change reports no support for the comparison database, null is returned instead
        // of a one-element array.
        return change.supports(comparisonDatabase) ? new Change[]{change} : null;
    }
}
