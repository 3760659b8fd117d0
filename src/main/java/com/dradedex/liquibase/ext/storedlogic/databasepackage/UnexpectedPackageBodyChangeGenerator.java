/*
 * Produces one DropPackageBodyChange for each package body the diff reports as unexpected. The
 * change names the body, and adds its catalog and schema when the output control includes them.
 * runAfterTypes places these changes after those for packages. UnexpectedPackageChangeGenerator
 * marks the body of each package it drops as already handled in the output control.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import com.dradedex.liquibase.ext.storedlogic.AbstractUnexpectedStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.DropPackageBodyChange;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;

public class UnexpectedPackageBodyChangeGenerator extends AbstractUnexpectedStoredLogicChangeGenerator {

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        return new Class[] {
        		DatabasePackage.class
        };
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Priority 101 goes to DatabasePackageBody and its subclasses; PRIORITY_NONE for all other
        // types leaves them to other generators.
        if (DatabasePackageBody.class.isAssignableFrom(objectType)) {
            return 101;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixUnexpected(DatabaseObject unexpectedObject,
            DiffOutputControl diffOutputControl,
            Database referenceDatabase,
            Database comparisonDatabase,
            ChangeGeneratorChain chain) {
        DropPackageBodyChange change = new DropPackageBodyChange();

        if (diffOutputControl.getIncludeCatalog()) {
            change.setCatalogName(unexpectedObject.getSchema().getCatalogName());
        }
        if (diffOutputControl.getIncludeSchema()) {
            change.setSchemaName(unexpectedObject.getSchema().getName());
        }
        change.setPackageBodyName(unexpectedObject.getName());

        return new Change[] {
        		change
        };
    }

}
