/*
 * Produces the changelog change for a stored procedure whose definition differs between two
 * databases. fixChanged reacts only to a body difference. It turns the reference object's body
 * into a procedure-creation change, then passes that change to the shared quoted-identifier
 * wrapper.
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

    /**
     * Priority 101 applies to StoredProcedure and any of its subclasses; every other type gets
     * PRIORITY_NONE.
     */
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {

        if (StoredProcedure.class.isAssignableFrom(objectType)) {
            return 101;
        }
        return PRIORITY_NONE;
    }

    /**
     * @see AbstractChangedStoredLogicChangeGenerator#fixChanged(liquibase.structure.DatabaseObject, liquibase.diff.ObjectDifferences, liquibase.diff.output.DiffOutputControl, liquibase.database.Database, liquibase.database.Database, liquibase.diff.output.changelog.ChangeGeneratorChain)
     */
    @Override
    public Change[] fixChanged(
            DatabaseObject databaseObject,
            ObjectDifferences objectDifferences,
            DiffOutputControl aDiffOutputControl,
            Database aDatabase,
            Database aComparisonDatabase,
            ChangeGeneratorChain aChangeGeneratorChain) {

        // Differences other than the body produce no change, and in that case the method returns
        // null.
        if (objectDifferences.isDifferent("body")) {

            CreateProcedureChange replaceProcedureChange = new CreateProcedureChange();
            // Before the body becomes the procedure text, it is passed through the inherited
            // convertToReplace for the comparison database.
            replaceProcedureChange.setProcedureText(convertToReplace(
                    ((StoredDatabaseLogic) databaseObject).getBody(),
                    aComparisonDatabase));
            replaceProcedureChange.setProcedureName(databaseObject.getName());
            // Catalog and schema names are written only when the diff output settings ask for
            // them; otherwise the change carries just the procedure name.
            if (aDiffOutputControl.getIncludeCatalog()) {
                replaceProcedureChange.setCatalogName(databaseObject.getSchema().getCatalogName());
            }
            if (aDiffOutputControl.getIncludeSchema()) {
                replaceProcedureChange.setSchemaName(databaseObject.getSchema().getName());
            }

            // Here the comparison database, not the reference one, decides whether the change
            // replaces an existing procedure on MS SQL Server.
            if (aComparisonDatabase instanceof MSSQLDatabase) {
                replaceProcedureChange.setReplaceIfExists(true);
            }

            return AbstractMissingStoredLogicChangeGenerator.wrapWithQuotedIdentifier(
                    databaseObject,
                    aDatabase, new Change[]{ replaceProcedureChange });
        }

        return null;
    }

}
