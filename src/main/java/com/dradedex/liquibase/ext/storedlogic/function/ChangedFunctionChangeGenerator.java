/*
 * Handles functions that exist in both databases. The diff chain uses getPriority to pick a
 * generator. fixChanged turns a body difference into a CreateFunctionChange that carries the
 * function's body passed through convertToReplace, and the change is then passed through
 * wrapWithQuotedIdentifier.
 */
package com.dradedex.liquibase.ext.storedlogic.function;

import com.dradedex.liquibase.ext.storedlogic.AbstractChangedStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.AbstractMissingStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.change.CreateFunctionChange;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;

/**
 * When the body of a function differs, re-creates it with the reference body.
 */
public class ChangedFunctionChangeGenerator extends AbstractChangedStoredLogicChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Returns 101 for Function and its subclasses. PRIORITY_NONE makes the chain skip this
        // generator for every other type.
        if (Function.class.isAssignableFrom(objectType)) {
            return 101;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences differences, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        // Only a body difference produces a change. Returning null means nothing is emitted for
        // any other difference.
        if (!differences.isDifferent("body")) {
            return null;
        }
        Function function = (Function) changedObject;
        CreateFunctionChange change = new CreateFunctionChange();
        // Prefers the bare functionName attribute and falls back to the object name when it is
        // null.
        change.setFunctionName(function.getFunctionName() == null ? function.getName() : function.getFunctionName());
        change.setFunctionBody(convertToReplace(function.getBody(), comparisonDatabase));
        if (control.getIncludeCatalog()) {
            change.setCatalogName(function.getSchema().getCatalogName());
        }
        if (control.getIncludeSchema()) {
            change.setSchemaName(function.getSchema().getName());
        }
        // On SQL Server the change is marked to replace an existing function, since the function
        // being re-created is one that both databases already have.
        if (referenceDatabase instanceof MSSQLDatabase) {
            change.setReplaceIfExists(true);
        }
        return AbstractMissingStoredLogicChangeGenerator.wrapWithQuotedIdentifier(changedObject, referenceDatabase, new Change[]{change});
    }
}
