/*
 * Turns a stored procedure found only in the reference database into a CreateProcedureChange that
 * carries its body, its name and, when the diff output control asks for them, its catalog and
 * schema. For a SQL Server reference the change is also marked replace-if-exists. The finished
 * change goes through the inherited wrapWithQuotedIdentifier before it is returned.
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

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
	// Matches StoredProcedure and its subtypes; every other object type gets PRIORITY_NONE, so
	// another generator in the chain handles it.
	if (StoredProcedure.class.isAssignableFrom(objectType)) {
	    return 101;
	}
	return PRIORITY_NONE;
    }

    @Override
    public Change[] fixMissing(DatabaseObject databaseObject, DiffOutputControl diffOutputControl,
	    Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
	StoredProcedure procedure = (StoredProcedure) databaseObject;
	CreateProcedureChange change = new CreateProcedureChange();
	change.setProcedureText(procedure.getBody());
	// Falls back to the object's general name when no separate procedure name was captured.
	change.setProcedureName(procedure.getProcedureName() != null ? procedure.getProcedureName() : procedure.getName());
	if (diffOutputControl.getIncludeCatalog()) {
	    change.setCatalogName(procedure.getSchema().getCatalogName());
	}
	if (diffOutputControl.getIncludeSchema()) {
	    change.setSchemaName(procedure.getSchema().getName());
	}

	// Upper-casing the body makes the phrase match in any letter case; a body that contains it
	// keeps the change's default replace setting.
	if (referenceDatabase instanceof MSSQLDatabase && !procedure.getBody().toUpperCase().contains("AS EXTERNAL NAME")) {
	    change.setReplaceIfExists(true);
	}

	return wrapWithQuotedIdentifier(databaseObject, referenceDatabase, new Change[] { change });
    }
}
