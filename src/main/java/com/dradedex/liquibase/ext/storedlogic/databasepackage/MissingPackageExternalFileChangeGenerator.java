/*
 * Writes a missing package's body to a .sql file in a configured directory, and makes the create
 * change point at that file instead of carrying the text. fixMissing lets the parent build the
 * change, writes the file, sets the path from the configured prefix and then clears the inline
 * text.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import com.dradedex.liquibase.ext.storedlogic.config.Config;
import com.dradedex.liquibase.ext.storedlogic.config.StoredLogicConfiguration;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.CreatePackageChange;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import liquibase.change.Change;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.servicelocator.LiquibaseService;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.util.FileUtil;

@LiquibaseService
public class MissingPackageExternalFileChangeGenerator extends MissingPackageChangeGenerator {

    private String getPath(Schema schema) {
        return Config.getInstance().getFilePath(schema, "package");
    }

	@Override
	public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
		// Passing a null schema asks the configuration for the general package path, and without
		// one this generator stays out. With one, the parent's 101 becomes 201 for package types,
		// so this generator wins over the inline one.
		if (getPath(null) != null) {
			if (DatabasePackage.class.isAssignableFrom(objectType)) {
				return super.getPriority(objectType, database) + 100;
			}
		}
		return PRIORITY_NONE;
	}

	@Override
    public Change[] fixMissing(DatabaseObject missingObject,
            DiffOutputControl diffOutputControl, Database referenceDatabase,
            Database comparisonDatabase, ChangeGeneratorChain chain) {

		Change[] changes = super.fixMissing(missingObject, diffOutputControl, referenceDatabase,
            comparisonDatabase, chain);

		CreatePackageChange createChange = (CreatePackageChange) changes[0];
		String packageName = createChange.getPackageName();
		String packageText = createChange.getPackageText();

		// The result of mkdirs is ignored; the isDirectory check below catches both a failed
		// creation and an existing plain file at that path.
		File path = new File(getPath(missingObject.getSchema()));
		if (!path.exists()) {
	        path.mkdirs();
        }
        if (!path.isDirectory()) {
        	throw new UnexpectedLiquibaseException(path.getAbsolutePath() + " is not a directory");
		}

		// When both databases print alike, ignoring case, the file takes the package name alone,
		// e.g. PKG_A.sql. Otherwise a millisecond timestamp is added, giving PKG_A_<millis>.sql,
		// which keeps those files apart from the plain name.
		final String comparisonDatabaseMarker = referenceDatabase.toString().equalsIgnoreCase(
                    comparisonDatabase.toString()) ? "" : "_"
                            + new Date().getTime();

        File file = new File(path, packageName + comparisonDatabaseMarker + ".sql");
        try {
            FileUtil.write(packageText, file);
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        }

        StoredLogicConfiguration storedLogicConfig = LiquibaseConfiguration.getInstance()
            .getConfiguration(StoredLogicConfiguration.class);
        createChange.setPath(storedLogicConfig.getFilePathPrefix(missingObject.getSchema()) + "package/" + file.getName());
        createChange.setPackageText(null);

        return changes;
    }

}
