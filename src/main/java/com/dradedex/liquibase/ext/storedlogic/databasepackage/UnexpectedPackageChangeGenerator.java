/*
 * Produces one DropPackageChange for each package the diff reports as unexpected, adding catalog
 * and schema only when the output control includes them. It also records the package's body in the
 * output control as already handled, which ties it to the package body generator's drop changes.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import com.dradedex.liquibase.ext.storedlogic.AbstractUnexpectedStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.DropPackageChange;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;

public class UnexpectedPackageChangeGenerator extends AbstractUnexpectedStoredLogicChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // isAssignableFrom also accepts subclasses, so only DatabasePackage types and their
        // subclasses get priority 101.
        if (DatabasePackage.class.isAssignableFrom(objectType)) {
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
        DropPackageChange change = new DropPackageChange();

        if (diffOutputControl.getIncludeCatalog()) {
            change.setCatalogName(unexpectedObject.getSchema().getCatalogName());
        }
        if (diffOutputControl.getIncludeSchema()) {
            change.setSchemaName(unexpectedObject.getSchema().getName());
        }
        change.setPackageName(unexpectedObject.getName());

        // Dropping the package also drops its body, so the body needs no separate drop change
        DatabasePackageBody packageBody = new DatabasePackageBody();
        // The placeholder body carries only a schema and a name, both copied from the package,
        // because a body shares its package's name. It is used only to register the body with the
        // output control.
        packageBody.setSchema(unexpectedObject.getSchema());
        packageBody.setName(unexpectedObject.getName());
        diffOutputControl.setAlreadyHandledUnexpected(packageBody);

        return new Change[] {
        		change
        };
    }
}
