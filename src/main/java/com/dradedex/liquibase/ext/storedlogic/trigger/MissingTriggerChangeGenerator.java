/*
 * Builds the single CreateTriggerChange for a trigger reported as missing, copying its body, name,
 * table and disabled flag. It also adds the SQL Server specific scope and replace options.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger;

import com.dradedex.liquibase.ext.storedlogic.AbstractMissingStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.CreateTriggerChange;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;

public class MissingTriggerChangeGenerator extends AbstractMissingStoredLogicChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (Trigger.class.isAssignableFrom(objectType)) {
            return 101;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl control, Database
        referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        Trigger trigger = (Trigger) missingObject;

        CreateTriggerChange createTriggerChange = new CreateTriggerChange();
        createTriggerChange.setTriggerBody(trigger.getBody());
        createTriggerChange.setTriggerName(trigger.getName());
        // Scope CATALOG is set only for a SQL Server comparison database and a trigger with its
        // own catalog.
        if (comparisonDatabase instanceof MSSQLDatabase && ((Trigger) missingObject).getCatalog
            () != null) {
            createTriggerChange.setScope("CATALOG");
        }
        createTriggerChange.setTableName(trigger.getTableName());
        createTriggerChange.setDisabled(trigger.isDisabled());
        if (control.getIncludeCatalog()) {
            // Without its own catalog, the trigger takes its schema's catalog name.
            if (((Trigger) missingObject).getCatalog() == null) {
                createTriggerChange.setCatalogName(missingObject.getSchema().getCatalogName());
            } else {
                createTriggerChange.setCatalogName(((Trigger) missingObject).getCatalog().getName());
            }
        }
        if (control.getIncludeSchema() && (missingObject.getSchema() != null)) {
            createTriggerChange.setSchemaName(trigger.getSchema().getName());
        }
        // Replace-if-exists is set for a SQL Server reference database unless the body, compared
        // in upper case, contains AS EXTERNAL NAME. A body written as "as external name" therefore
        // also skips it.
        if (referenceDatabase instanceof MSSQLDatabase && !createTriggerChange.getTriggerBody
            ().toUpperCase()
                .contains("AS EXTERNAL NAME")) {
            createTriggerChange.setReplaceIfExists(true);
        }

        // The one change is passed through wrapWithQuotedIdentifier, the same helper the
        // changed-trigger generator uses.
        return wrapWithQuotedIdentifier(missingObject, referenceDatabase, new Change[]{
            createTriggerChange });
    }

}
