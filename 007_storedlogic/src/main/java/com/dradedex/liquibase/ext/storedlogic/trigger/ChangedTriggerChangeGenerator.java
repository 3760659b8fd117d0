/*
 * Turns the diff of one trigger into changelog changes. A differing body becomes a
 * CreateTriggerChange carrying the new body, and a differing disabled flag becomes a
 * DisableTriggerChange or EnableTriggerChange that matches the trigger's current state. Catalog,
 * schema and scope are worked out once up front and shared by every change built. Catalog and
 * schema are copied only when the DiffOutputControl asks for them. The result goes through
 * AbstractMissingStoredLogicChangeGenerator.wrapWithQuotedIdentifier before it is handed back.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger;

import com.dradedex.liquibase.ext.storedlogic.AbstractChangedStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.AbstractMissingStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.CreateTriggerChange;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.DisableTriggerChange;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.EnableTriggerChange;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredDatabaseLogic;

public class ChangedTriggerChangeGenerator extends AbstractChangedStoredLogicChangeGenerator {

    /**
     * Claims any Trigger type at 101 and declines other objects, so the external-file subclass can
     * outrank it by adding to this value.
     */
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (Trigger.class.isAssignableFrom(objectType)) {
            return 101;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences differences, DiffOutputControl
        control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain
        chain) {
        List<Change> changes = new ArrayList<Change>();

        String schema = null;
        if (changedObject.getSchema() != null) {
            schema = changedObject.getSchema().getName();
        }

        // The trigger's own catalog wins; without it the schema's catalog is used. For example, no
        // catalog and schema dbo in catalog app gives catalog app and no scope, and neither gives
        // null.
        String catalog = null;
        String scope = null;
        if (((Trigger) changedObject).getCatalog() == null) {
            if (changedObject.getSchema() == null) {
                catalog = null;
            } else {
                catalog = changedObject.getSchema().getCatalogName();
            }
        } else {
            catalog = ((Trigger) changedObject).getCatalog().getName();
            // Scope is set only when the trigger has its own catalog and the comparison database
            // is SQL Server; it feeds the enable and disable changes below, not the create change.
            if (comparisonDatabase instanceof MSSQLDatabase) {
                scope = "CATALOG";
            }
        }

        if (differences.isDifferent("body")) {
            CreateTriggerChange change = new CreateTriggerChange();
            change.setTriggerBody(
                convertToReplace(((StoredDatabaseLogic) changedObject).getBody(), comparisonDatabase));
            change.setTriggerName(changedObject.getName());
            if (control.getIncludeCatalog()) {
                change.setCatalogName(catalog);
            }
            if (control.getIncludeSchema()) {
                change.setSchemaName(schema);
            }
            // For a SQL Server reference database the create is marked to replace an existing
            // trigger of the same name.
            if (referenceDatabase instanceof MSSQLDatabase) {
                change.setReplaceIfExists(true);
            }
            changes.add(change);
        }
        // This check is independent of the body check, so a trigger whose body and state both
        // changed yields two changes, with the create first.
        if (differences.isDifferent("disabled")) {
            if (((Trigger) changedObject).isDisabled()) {
                DisableTriggerChange change = new DisableTriggerChange();
                change.setTriggerName(changedObject.getName());
                change.setTableName(((Trigger) changedObject).getTableName());
                change.setScope(scope);
                if (control.getIncludeCatalog()) {
                    change.setCatalogName(catalog);
                }
                if (control.getIncludeSchema()) {
                    change.setSchemaName(schema);
                }
                changes.add(change);
            } else {
                EnableTriggerChange change = new EnableTriggerChange();
                change.setTriggerName(changedObject.getName());
                change.setTableName(((Trigger) changedObject).getTableName());
                change.setScope(scope);
                if (control.getIncludeCatalog()) {
                    change.setCatalogName(catalog);
                }
                if (control.getIncludeSchema()) {
                    change.setSchemaName(schema);
                }
                changes.add(change);
            }
        }

        return AbstractMissingStoredLogicChangeGenerator.wrapWithQuotedIdentifier(changedObject, referenceDatabase, changes
            .toArray(new Change[changes.size()]));
    }
}
