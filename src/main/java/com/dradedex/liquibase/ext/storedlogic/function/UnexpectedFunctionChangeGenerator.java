/*
 * Handles a function that exists only in the comparison database. It builds a DropFunctionChange
 * that names the function and carries its arguments, plus its catalog and schema when the output
 * control includes them.
 */
package com.dradedex.liquibase.ext.storedlogic.function;

import com.dradedex.liquibase.ext.storedlogic.AbstractUnexpectedStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.change.DropFunctionChange;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;

/**
 * Produces a DropFunctionChange for a function found only in the comparison database; the
 * arguments pick the overload on PostgreSQL.
 */
public class UnexpectedFunctionChangeGenerator extends AbstractUnexpectedStoredLogicChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (Function.class.isAssignableFrom(objectType)) {
            return 101;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixUnexpected(DatabaseObject unexpectedObject, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        Function function = (Function) unexpectedObject;
        DropFunctionChange change = new DropFunctionChange();
        // Uses the bare functionName when it is set, otherwise the object name. The argument list
        // travels separately in setArguments.
        change.setFunctionName(function.getFunctionName() == null ? function.getName() : function.getFunctionName());
        change.setArguments(function.getArguments());
        if (control.getIncludeCatalog()) {
            change.setCatalogName(function.getSchema().getCatalogName());
        }
        if (control.getIncludeSchema()) {
            change.setSchemaName(function.getSchema().getName());
        }
        // Unlike the create generators, the drop is returned as a single change without passing
        // through wrapWithQuotedIdentifier.
        return new Change[]{change};
    }
}
