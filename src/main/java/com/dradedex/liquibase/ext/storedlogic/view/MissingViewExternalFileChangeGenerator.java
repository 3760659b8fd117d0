/*
 * When a view file path is configured, replaces the missing-view generator it extends, so the SQL
 * for a view to be created is saved to a .sql file. getPriority outranks the parent by 100 only
 * for View types and only when that path exists. fixMissing takes the parent's changes, finds the
 * CreateViewChange and writes its select query under the schema's directory. It then points the
 * change at the prefixed relative file path and drops the inline query.
 */
package com.dradedex.liquibase.ext.storedlogic.view;

import com.dradedex.liquibase.ext.appdba.view.change.MissingViewChangeGeneratorAppDBA;
import com.dradedex.liquibase.ext.storedlogic.AbstractMissingStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.config.Config;
import com.dradedex.liquibase.ext.storedlogic.config.StoredLogicConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import liquibase.change.Change;
import liquibase.change.core.CreateViewChange;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.servicelocator.LiquibaseService;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.View;
import liquibase.util.FileUtil;

@LiquibaseService
public class MissingViewExternalFileChangeGenerator extends MissingViewChangeGeneratorAppDBA {

	private String getPath(final Schema schema) {
		return Config.getInstance().getFilePath(schema, "view");
	}

	@Override
	public int getPriority(final Class<? extends DatabaseObject> objectType, final Database database) {
		if ((getPath(null) != null) && View.class.isAssignableFrom(objectType)) {
			return super.getPriority(objectType, database) + 100;
		}
		return PRIORITY_NONE;
	}

	@Override
	public Change[] fixMissing(final DatabaseObject missingObject, final DiffOutputControl control,
			final Database referenceDatabase, final Database comparisonDatabase, final ChangeGeneratorChain chain) {
		final Change[] changes = super.fixMissing(missingObject, control, referenceDatabase, comparisonDatabase,
				chain);
		final CreateViewChange change = AbstractMissingStoredLogicChangeGenerator.findChange(CreateViewChange.class,
				changes);
		final String viewName = change.getViewName();
		final String text = change.getSelectQuery();

		// If this path already exists as a regular file, or mkdirs does not create it, the
		// isDirectory check below throws.
		final File dir = new File(getPath(missingObject.getSchema()));

		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (!dir.isDirectory()) {
			throw new UnexpectedLiquibaseException(dir.getAbsolutePath() + " is not a directory");
		}
		
		// The timestamp is left off only when both databases give the same toString text, so a
		// self-comparison writes a stable name such as ORDERS.sql. Two different databases give
		// ORDERS_<millis>.sql instead.
		String suffixAppend = (referenceDatabase.toString().equalsIgnoreCase(comparisonDatabase.toString()))?"":"_" + new Date().getTime();
		final File file = new File(dir, viewName + suffixAppend + ".sql");

		try {
			FileUtil.write(text, file);
		} catch (final IOException e) {
			throw new UnexpectedLiquibaseException(e);
		}

		// The changelog refers to the file through the configured per-schema prefix and view/
		// folder, not the local absolute directory. The select query is then nulled so the change
		// reads its text from that file.
		change.setPath(
				LiquibaseConfiguration.getInstance().getConfiguration(StoredLogicConfiguration.class).getFilePathPrefix(missingObject.getSchema())
						+ "view/" + file.getName());
		change.setSelectQuery(null);

		return changes;
	}

}
