/*
 * Writes a changed package spec to its own SQL file instead of inlining it in the changelog. When
 * a base path is configured it takes over from the parent and lets the parent build the
 * CreatePackageChange. It then writes the text to a timestamped file under the schema's package
 * folder and replaces the inline text with a path relative to the base path. The directory must
 * exist and the file must be written before the text is cleared, because the change is the only
 * source of that text.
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
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.servicelocator.LiquibaseService;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.util.FileUtil;

@LiquibaseService
public class ChangedPackageExternalFileChangeGenerator extends ChangedPackageChangeGenerator {

    private String getPath(Schema schema) {
        return Config.getInstance().getFilePath(schema, "package");
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Passing a null schema only tests whether a base path is configured; the schema prefix
        // never makes the result null.
        if (getPath(null) == null) {
            return PRIORITY_NONE;
        }
        if (!DatabasePackage.class.isAssignableFrom(objectType)) {
            return PRIORITY_NONE;
        }

        // Gives 201 on Oracle, outranking the parent's 101. Elsewhere the parent gives -1, and so
        // does this generator.
        int parentPriority = super.getPriority(objectType, database);
        return parentPriority == PRIORITY_NONE ? PRIORITY_NONE : parentPriority + 100;
    }

    @Override
    public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences differences, DiffOutputControl control,
                               Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        Change[] change = super.fixChanged(changedObject, differences, control, referenceDatabase, comparisonDatabase, chain);
        // Null from the parent means the text did not differ, so no file is written and nothing is
        // returned.
        if (change == null) {
            return null;
        }

        CreatePackageChange packageChange = (CreatePackageChange) change[0];
        String packageName = packageChange.getPackageName();
        String packageText = packageChange.getPackageText();
        Schema schema = changedObject.getSchema();
        File output = new File(getPath(schema));
        if (!output.exists()) {
            output.mkdirs();
        }
        // The result of mkdirs is not checked; this test catches both a failed creation and a
        // plain file already at that path.
        if (!output.isDirectory()) {
            throw new UnexpectedLiquibaseException(output.getAbsolutePath() + " is not a directory");
        }
        // Epoch milliseconds in the name keep each run's file distinct: package PKG_A at time
        // 12345 is written as PKG_A_12345.sql.
        File scriptFile = new File(output, packageName + "_" + new Date().getTime() + ".sql");
        try {
            FileUtil.write(packageText, scriptFile);
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        }
        //set external file location and remove body from change.
        packageChange.setPath(LiquibaseConfiguration.getInstance().getConfiguration(StoredLogicConfiguration.class)
                .getFilePathPrefix(changedObject.getSchema()) + "package/" + scriptFile.getName());
        // The text is cleared only after the write above, which needs it. With multi-schema on and
        // schema HR, the stored path is "hr/package/PKG_A_12345.sql", relative to the base path.
        packageChange.setPackageText(null);

        return change;
    }
}
