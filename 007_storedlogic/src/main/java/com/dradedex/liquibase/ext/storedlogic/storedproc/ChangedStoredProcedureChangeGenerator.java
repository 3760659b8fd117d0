/*
 * Produces the diff changelog entry for a stored procedure whose body differs between the
 * reference and comparison databases. getPriority claims stored procedure types at 101. fixChanged
 * then builds a CreateProcedureChange from the changed object's body and names it. It adds a
 * catalog and schema when the output control asks for them, and hands the change to
 * wrapWithQuotedIdentifier.
 */
package com.dradedex.liquibase.ext.storedlogic.storedproc;

import com.dradedex.liquibase.ext.storedlogic.AbstractChangedStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.AbstractMissingStoredLogicChangeGenerator;

import liquibase.change.Change;
import liquibase.change.core.CreateProcedureChange;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;

public class ChangedStoredProcedureChangeGenerator extends AbstractChangedStoredLogicChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // isAssignableFrom also accepts subclasses of StoredProcedure. Every other type gets
        // PRIORITY_NONE, so the chain leaves it to another generator.
        if (StoredProcedure.class.isAssignableFrom(objectType)) {
            return 101;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences differences, DiffOutputControl
            control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        // Only a body difference yields a change. Any other difference falls through to null,
        // which reports nothing to fix.
        if (differences.isDifferent("body")) {
            CreateProcedureChange createChange = new CreateProcedureChange();
            createChange.setProcedureText(convertToReplace(((StoredDatabaseLogic) changedObject).getBody(), comparisonDatabase));
            createChange.setProcedureName(changedObject.getName());
            if (control.getIncludeCatalog()) {
                createChange.setCatalogName(changedObject.getSchema().getCatalogName());
            }
            if (control.getIncludeSchema()) {
                createChange.setSchemaName(changedObject.getSchema().getName());
            }
            // On SQL Server the change is marked replaceIfExists, because a changed procedure is
            // present in both databases.
            if (referenceDatabase instanceof MSSQLDatabase) {
                createChange.setReplaceIfExists(true);
            }
            return AbstractMissingStoredLogicChangeGenerator.wrapWithQuotedIdentifier(changedObject, referenceDatabase,
                    new Change[]{createChange});
        }
        return null;
    }
}
