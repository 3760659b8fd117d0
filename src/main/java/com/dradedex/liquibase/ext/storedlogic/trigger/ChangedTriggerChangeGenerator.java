/*
 * Builds the changelog changes for a trigger that differs between two databases. When the body
 * differs, it emits a create change set to replace the trigger. When the disabled flag differs, it
 * emits a disable or enable change that matches the trigger's own state. The catalog and schema
 * names are worked out once and shared by every change, but each is set only when the diff output
 * control asks for it. The resulting array goes through wrapWithQuotedIdentifier before it is
 * returned.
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

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Claims Trigger and its subclasses at priority 101 and declines every other type.
        if (Trigger.class.isAssignableFrom(objectType)) {
            return 101;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixChanged(DatabaseObject databaseObject, ObjectDifferences objectDifferences, DiffOutputControl diffOutputControl, Database database, Database database2, ChangeGeneratorChain changeGeneratorChain) {
        List<Change> changes = new ArrayList<>();
        String schemaName = null;
        if (databaseObject.getSchema() != null) {
            schemaName = databaseObject.getSchema().getName();
        }
        // Scope stays null unless the trigger carries its own catalog and database2 is MSSQL; in
        // that case the enable and disable changes target the CATALOG scope.
        String scope = null;
        String catalogName;
        // Without an explicit catalog, the catalog name falls back to the schema's catalog, or
        // null when there is no schema.
        if (((Trigger) databaseObject).getCatalog() == null) {
            catalogName = (databaseObject.getSchema() == null) ? null : databaseObject.getSchema().getCatalogName();
        } else {
            catalogName = ((Trigger) databaseObject).getCatalog().getName();
            if (database2 instanceof MSSQLDatabase) {
                scope = "CATALOG";
            }
        }
        // The body change is emitted before any enable or disable change. The body is converted
        // for database2, and replaceIfExists depends on database2 being MSSQL.
        if (objectDifferences.isDifferent("body")) {
            CreateTriggerChange replaceTriggerChange = new CreateTriggerChange();

            replaceTriggerChange.setTriggerBody(convertToReplace(((StoredDatabaseLogic) databaseObject).getBody(), database2));
            replaceTriggerChange.setTriggerName(databaseObject.getName());
            // The catalog and schema are set only when the output control includes them, so
            // otherwise the generated change is unqualified.
            if (diffOutputControl.getIncludeCatalog()) {
                replaceTriggerChange.setCatalogName(catalogName);
            }
            if (diffOutputControl.getIncludeSchema()) {
                replaceTriggerChange.setSchemaName(schemaName);
            }
            if (database2 instanceof MSSQLDatabase) {
                replaceTriggerChange.setReplaceIfExists(true);
            }

            changes.add(replaceTriggerChange);
        }

        if (objectDifferences.isDifferent("disabled")) {
            // The change follows the state of databaseObject: a disabled trigger gets a disable
            // change, and an enabled one gets an enable change.
            if (((Trigger) databaseObject).isDisabled()) {
                DisableTriggerChange disableTriggerChange = new DisableTriggerChange();
                disableTriggerChange.setTriggerName(databaseObject.getName());
                disableTriggerChange.setTableName(((Trigger) databaseObject).getTableName());
                disableTriggerChange.setScope(scope);
                if (diffOutputControl.getIncludeCatalog()) {
                    disableTriggerChange.setCatalogName(catalogName);
                }
                if (diffOutputControl.getIncludeSchema()) {
                    disableTriggerChange.setSchemaName(schemaName);
                }

                changes.add(disableTriggerChange);
            } else {
                EnableTriggerChange enableTriggerChange = new EnableTriggerChange();
                enableTriggerChange.setTriggerName(databaseObject.getName());
                enableTriggerChange.setTableName(((Trigger) databaseObject).getTableName());
                enableTriggerChange.setScope(scope);
                if (diffOutputControl.getIncludeCatalog()) {
                    enableTriggerChange.setCatalogName(catalogName);
                }
                if (diffOutputControl.getIncludeSchema()) {
                    enableTriggerChange.setSchemaName(schemaName);
                }

                changes.add(enableTriggerChange);
            }
        }

        // When neither body nor disabled differs, an empty array is passed on for wrapping.
        return AbstractMissingStoredLogicChangeGenerator.wrapWithQuotedIdentifier(databaseObject, database, changes
            .toArray(new Change[changes.size()]));
    }

}
