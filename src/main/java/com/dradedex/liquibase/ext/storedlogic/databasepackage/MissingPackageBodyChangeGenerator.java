/*
 * Builds the change that creates a package body present in the reference database but missing from
 * the comparison one. It claims DatabasePackageBody types at priority 101 on any database and asks
 * to run after functions, stored procedures and packages. It copies the name, the unconverted body
 * text and, when requested, the catalog and schema into a CreatePackageBodyChange.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import com.dradedex.liquibase.ext.storedlogic.AbstractMissingStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.CreatePackageBodyChange;
import com.dradedex.liquibase.ext.storedlogic.function.Function;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;

public class MissingPackageBodyChangeGenerator extends AbstractMissingStoredLogicChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Unlike the changed-body generator, this check does not look at the database type.
        if (DatabasePackageBody.class.isAssignableFrom(objectType)) {
            return 101;
        }

        return PRIORITY_NONE;
    }

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        // Changes for package bodies are ordered after changes for these three types, so a body's
        // create change comes after those for packages, functions and procedures.
        return new Class[] {
	        Function.class,
            StoredProcedure.class,
	        DatabasePackage.class
        };
    }

    @Override
    public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        CreatePackageBodyChange change = new CreatePackageBodyChange();
        if (control.getIncludeCatalog()) {
            change.setCatalogName(missingObject.getSchema().getCatalogName());
        }
        if (control.getIncludeSchema()) {
            change.setSchemaName(missingObject.getSchema().getName());
        }
        change.setPackageBodyName(missingObject.getName());
        // The text is stored raw, without the convertToReplace step that the changed-object
        // generators apply.
        change.setPackageBodyText(((StoredDatabaseLogic) missingObject).getBody());

        return new Change[] {change};
    }
}
