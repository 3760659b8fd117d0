/*
 * When a procedure file path is configured, this generator takes over from its parent: it builds
 * the same CreateProcedureChange, writes the procedure body to a .sql file, and makes the change
 * point to that file instead of holding the text inline. The directory and the path prefix written
 * into the change both come from configuration and depend on the object's schema.
 */
package com.dradedex.liquibase.ext.storedlogic.storedproc;

import com.dradedex.liquibase.ext.storedlogic.config.Config;
import com.dradedex.liquibase.ext.storedlogic.config.StoredLogicConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import liquibase.change.Change;
import liquibase.change.core.CreateProcedureChange;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.servicelocator.LiquibaseService;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredProcedure;
import liquibase.util.FileUtil;

@LiquibaseService
public class MissingStoredProcedureExternalFileChangeGenerator extends MissingStoredProcedureChangeGenerator {

    private String getPath(Schema schema) {
	return Config.getInstance().getFilePath(schema, "procedure");
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
	// Applies only when a path is configured for a null schema; it then adds 100 to the parent's
	// priority, so a stored procedure gets 201 instead of 101 and this generator wins.
	if ((getPath(null) != null) && StoredProcedure.class.isAssignableFrom(objectType)) {
	    return super.getPriority(objectType, database) + 100;
	}
	return PRIORITY_NONE;
    }

    @Override
    public Change[] fixMissing(DatabaseObject databaseObject, DiffOutputControl diffOutputControl,
	    Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
	Change[] changes = super.fixMissing(databaseObject, diffOutputControl, referenceDatabase, comparisonDatabase,
		chain);
	CreateProcedureChange change = findChange(CreateProcedureChange.class, changes);
	String procedureName = change.getProcedureName();
	String body = change.getProcedureText();
	// The directory is created when missing; a path that exists but is not a directory stops
	// generation with an exception.
	File parent = new File(getPath(databaseObject.getSchema()));
	if (!parent.exists()) {
	    parent.mkdirs();
	}

	if (!parent.isDirectory()) {
	    throw new UnexpectedLiquibaseException(parent.getAbsolutePath() + " is not a directory");
	}

	String timestamp;
	// Compares the two databases by their string form, ignoring case. When they match, the file is
	// named PROC.sql; otherwise the current milliseconds are appended, as in PROC_<millis>.sql, so
	// repeated runs write separate files.
	if (referenceDatabase.toString().equalsIgnoreCase(comparisonDatabase.toString())) {
	    timestamp = "";
	} else {
	    timestamp = "_" + new Date().getTime();
	}
	File procedureFile = new File(parent, procedureName + timestamp + ".sql");
	try {
	    FileUtil.write(body, procedureFile);
	} catch (IOException e) {
	    throw new UnexpectedLiquibaseException(e);
	}
	StoredLogicConfiguration config = LiquibaseConfiguration.getInstance().getConfiguration(StoredLogicConfiguration.class);
	// The change records a relative location, the schema's configured prefix plus procedure/ and
	// the file name, not the absolute path of the file that was written.
	change
		.setPath(config.getFilePathPrefix(databaseObject.getSchema()) + "procedure/" + procedureFile.getName());

	// The text is cleared only after it has been written to the file, so the change depends on
	// that file alone.
	change.setProcedureText(null);

	return changes;
    }

}
