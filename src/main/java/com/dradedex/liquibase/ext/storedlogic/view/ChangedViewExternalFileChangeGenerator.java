/*
 * When a view file path is configured, turns a changed view into a change whose SQL lives in a
 * timestamped .sql file rather than inline. getPriority claims View objects only when the
 * configured path, looked up with a null schema, is non-null. fixChanged lets the parent build the
 * changes, picks out the CreateViewChange and writes its select query to the schema's directory.
 * It then rewrites that change in place to point at the file.
 */
package com.dradedex.liquibase.ext.storedlogic.view;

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
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.core.ChangedViewChangeGenerator;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.View;
import liquibase.util.FileUtil;

public class ChangedViewExternalFileChangeGenerator extends ChangedViewChangeGenerator {

	private String getPath(final Schema schema) {
		return Config.getInstance().getFilePath(schema, "view");
	}

	@Override
	public int getPriority(final Class<? extends DatabaseObject> objectType, final Database database) {
		// Adding 100 to the parent's priority ranks this generator above it for views;
		// PRIORITY_NONE leaves it out when no path is configured or the type is not a view.
		if ((getPath(null) != null) && View.class.isAssignableFrom(objectType)) {
			return super.getPriority(objectType, database) + 100;
		}
		return PRIORITY_NONE;
	}

	@Override
	public Change[] fixChanged(final DatabaseObject changedObject, final ObjectDifferences differences,
			final DiffOutputControl control, final Database referenceDatabase, final Database comparisonDatabase,
			final ChangeGeneratorChain chain) {
		final Change[] changes = super.fixChanged(changedObject, differences, control, referenceDatabase,
				comparisonDatabase, chain);
		// A null result from the parent means there is nothing to change, so no file is written.
		if (changes == null) {
			return null;
		}

		final CreateViewChange change = AbstractMissingStoredLogicChangeGenerator.findChange(CreateViewChange.class,
				changes);

		final String viewName = change.getViewName();

		final String text = change.getSelectQuery();

		final File dir = new File(getPath(changedObject.getSchema()));

		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (!dir.isDirectory()) {
			throw new UnexpectedLiquibaseException(dir.getAbsolutePath() + " is not a directory");
		}

		// The millisecond timestamp gives each run its own file, so a view ORDERS becomes
		// ORDERS_<millis>.sql and an earlier file for it stays untouched.
		final File file = new File(dir, viewName + "_" + new Date().getTime() + ".sql");

		try {
			FileUtil.write(text, file);
		} catch (final IOException e) {
			throw new UnexpectedLiquibaseException(e);
		}

		// The recorded path is the schema's configured prefix plus view/ plus the file name, not
		// the absolute directory; clearing the query afterwards leaves the file as the only source
		// of the view text.
		change.setPath(
				LiquibaseConfiguration.getInstance().getConfiguration(StoredLogicConfiguration.class).getFilePathPrefix(changedObject.getSchema())
						+ "view/" + file.getName());
		change.setSelectQuery(null);

		return changes;
	}
}
