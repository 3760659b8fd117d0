/*
 * Produces the changelog change that creates a stored procedure present in the reference database
 * but absent from the comparison database. The change copies the procedure's body and name, adds
 * catalog and schema names as the diff output settings request, and is passed through the shared
 * quoted-identifier wrapper.
 */
package com.dradedex.liquibase.ext.storedlogic.storedproc;

import com.dradedex.liquibase.ext.storedlogic.AbstractMissingStoredLogicChangeGenerator;

import liquibase.change.Change;
import liquibase.change.core.CreateProcedureChange;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredProcedure;

public class MissingStoredProcedureChangeGenerator extends AbstractMissingStoredLogicChangeGenerator {

    /**
     * Priority 101 applies to StoredProcedure and its subclasses; every other type gets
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
     * @see
     * AbstractMissingStoredLogicChangeGenerator#fixMissing(liquibase.structure.DatabaseObject,
     * liquibase.diff.output.DiffOutputControl, liquibase.database.Database,
     * liquibase.database.Database,
     * liquibase.diff.output.changelog.ChangeGeneratorChain)
     */
    @Override
    public Change[] fixMissing(
            DatabaseObject missingObject,
            DiffOutputControl control,
            Database referenceDatabase,
            @SuppressWarnings("unused") Database comparisonDatabase,
            @SuppressWarnings("unused") ChangeGeneratorChain chain) {

        StoredProcedure procedure = (StoredProcedure) missingObject;

        CreateProcedureChange createProcedureChange = new CreateProcedureChange();
        // The body is copied as it is, with no conversion step for the target database.
        createProcedureChange.setProcedureText(procedure.getBody());
        createProcedureChange.setProcedureName(procedure.getName());
        if (control.getIncludeCatalog()) {
            createProcedureChange.setCatalogName(procedure.getSchema().getCatalogName());
        }
        if (control.getIncludeSchema()) {
            createProcedureChange.setSchemaName(procedure.getSchema().getName());
        }

        //
        // On MS SQL Server, procedures other than external (AS EXTERNAL NAME) ones are created with replace-if-exists.
        //
        if (referenceDatabase instanceof MSSQLDatabase
                && !procedure.getBody().toUpperCase().contains("AS EXTERNAL NAME")) {
            // The body is upper-cased before the check, so as external name in any letter case
            // counts. Here the reference database, not the comparison one, decides.
            createProcedureChange.setReplaceIfExists(true);
        }

        return wrapWithQuotedIdentifier(
                missingObject,
                referenceDatabase,
                new Change[] {
                        createProcedureChange
                });
    }

}
