/*
 * Handles a function that exists in the reference database but not in the comparison database. The
 * function's name, body and, optionally, catalog and schema go into a CreateFunctionChange, which
 * is then passed through wrapWithQuotedIdentifier.
 */
package com.dradedex.liquibase.ext.storedlogic.function;

import com.dradedex.liquibase.ext.storedlogic.AbstractMissingStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.change.CreateFunctionChange;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;

/**
 * Produces a CreateFunctionChange for a function found only in the reference database.
 */
public class MissingFunctionChangeGenerator extends AbstractMissingStoredLogicChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (Function.class.isAssignableFrom(objectType)) {
            return 101;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        Function function = (Function) missingObject;
        CreateFunctionChange change = new CreateFunctionChange();
        // The bare functionName is used when it is set, otherwise the object name.
        change.setFunctionName(function.getFunctionName() == null ? function.getName() : function.getFunctionName());
        change.setFunctionBody(function.getBody());
        // Catalog and schema are written only when the diff output control asks for them, so the
        // generated changelog can stay unqualified.
        if (control.getIncludeCatalog()) {
            change.setCatalogName(function.getSchema().getCatalogName());
        }
        if (control.getIncludeSchema()) {
            change.setSchemaName(function.getSchema().getName());
        }
        // On SQL Server, replaceIfExists is set unless the upper-cased body contains AS EXTERNAL
        // NAME. For example, a body containing "as external name Lib.Cls.Fn" leaves the flag
        // unset.
        if (referenceDatabase instanceof MSSQLDatabase && !function.getBody().toUpperCase().contains("AS EXTERNAL NAME")) {
            change.setReplaceIfExists(true);
        }
        return wrapWithQuotedIdentifier(missingObject, referenceDatabase, new Change[]{change});
    }
}
