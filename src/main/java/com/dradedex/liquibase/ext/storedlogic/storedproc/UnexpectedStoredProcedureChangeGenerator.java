/*
 * Turns a stored procedure found only in the comparison database into one DropProcedureChange
 * during changelog generation. The change names the procedure and, as the diff output settings
 * allow, its catalog and schema.
 */
package com.dradedex.liquibase.ext.storedlogic.storedproc;

import com.dradedex.liquibase.ext.storedlogic.AbstractUnexpectedStoredLogicChangeGenerator;

import liquibase.change.Change;
import liquibase.change.core.DropProcedureChange;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredProcedure;

/**
 * Produces a DropProcedureChange for a stored procedure found only in the comparison database.
 */
public class UnexpectedStoredProcedureChangeGenerator extends AbstractUnexpectedStoredLogicChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Subclasses of StoredProcedure match too and get priority 101; any other type gets
        // PRIORITY_NONE.
        if (StoredProcedure.class.isAssignableFrom(objectType)) {
            return 101;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixUnexpected(DatabaseObject unexpectedObject, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        DropProcedureChange change = new DropProcedureChange();
        change.setProcedureName(unexpectedObject.getName());
        // Catalog and schema are read from the object's schema, which must be set when either flag
        // is on. With both flags off, only the bare procedure name is kept.
        if (control.getIncludeCatalog()) {
            change.setCatalogName(unexpectedObject.getSchema().getCatalogName());
        }
        if (control.getIncludeSchema()) {
            change.setSchemaName(unexpectedObject.getSchema().getName());
        }
        return new Change[]{change};
    }
}
