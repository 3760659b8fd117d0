/*
 * Turns a package that the diff reports as missing into one CreatePackageChange holding the
 * package's name and stored body text, plus its catalog and schema when the output control asks
 * for them. The priority of 101 for package types lets this generator be picked for them, and
 * runAfterTypes puts its output after function and stored procedure changes.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import com.dradedex.liquibase.ext.storedlogic.AbstractMissingStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.CreatePackageChange;
import com.dradedex.liquibase.ext.storedlogic.function.Function;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;

public class MissingPackageChangeGenerator extends AbstractMissingStoredLogicChangeGenerator {

	@Override
	public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
		// isAssignableFrom also matches subclasses of DatabasePackage; every other type gets
		// PRIORITY_NONE, so the chain looks elsewhere.
		if (DatabasePackage.class.isAssignableFrom(objectType)) {
			return 101;
		}
		return PRIORITY_NONE;
	}

	@Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        return new Class[] {Function.class, StoredProcedure.class};
    }

	@Override
    public Change[] fixMissing(DatabaseObject missingObject,
            DiffOutputControl diffOutputControl, Database referenceDatabase,
            Database comparisonDatabase, ChangeGeneratorChain chain) {
        CreatePackageChange change = new CreatePackageChange();

		if (diffOutputControl.getIncludeCatalog()) {
			change.setCatalogName(missingObject.getSchema().getCatalogName());
		}
		if (diffOutputControl.getIncludeSchema()) {
			change.setSchemaName(missingObject.getSchema().getName());
        }

        change.setPackageName(missingObject.getName());
        // The cast requires the missing object to be StoredDatabaseLogic; any other object fails
        // here with ClassCastException.
        change.setPackageText(
            ((StoredDatabaseLogic) missingObject).getBody()
        );

        return new Change[]{change};
	}

}
