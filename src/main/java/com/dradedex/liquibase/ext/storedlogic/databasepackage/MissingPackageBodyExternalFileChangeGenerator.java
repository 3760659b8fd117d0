/*
 * Writes a missing package body to an external SQL file and points the change at that file. When a
 * base path is configured it outranks the parent and takes the parent's CreatePackageBodyChange.
 * It writes the body under the schema's packagebody folder, records the path relative to the base
 * path and clears the inline text. The file name gets a timestamp only when the reference and
 * comparison databases have different string forms.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import com.dradedex.liquibase.ext.storedlogic.config.Config;
import com.dradedex.liquibase.ext.storedlogic.config.StoredLogicConfiguration;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.CreatePackageBodyChange;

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
public class MissingPackageBodyExternalFileChangeGenerator extends MissingPackageBodyChangeGenerator {

    private String getPath(Schema schema) {
        return Config.getInstance().getFilePath(schema, "packagebody");
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (getPath(null) == null) {
            return PRIORITY_NONE;
        }
        if (!DatabasePackageBody.class.isAssignableFrom(objectType)) {
            return PRIORITY_NONE;
        }

        // For package-body types the parent always returns 101, so this method returns 201 on any
        // database.
        return super.getPriority(objectType, database) + 100;
    }

    @Override
    public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl control, Database referenceDatabase,
                               Database comparisonDatabase, ChangeGeneratorChain chain) {
        // The parent always returns a one-element array, so the result is used without a null
        // check.
        Change[] change = super.fixMissing(missingObject, control, referenceDatabase, comparisonDatabase, chain);

        CreatePackageBodyChange packageBody = (CreatePackageBodyChange) change[0];
        String packageBodyName = packageBody.getPackageBodyName();
        String packageBodyText = packageBody.getPackageBodyText();
        Schema schema = missingObject.getSchema();
        File output = new File(getPath(schema));
        if (!output.exists()) {
            output.mkdirs();
        }
        if (!output.isDirectory()) {
            throw new UnexpectedLiquibaseException(output.getAbsolutePath() + " is not a directory");
        }
        String timestamp = "";
        // When both databases have the same string form (case ignored), the name has no suffix,
        // e.g. PKG_A.sql, and a later run overwrites that file. Otherwise the name becomes
        // PKG_A_12345.sql.
        if (!referenceDatabase.toString().equalsIgnoreCase(comparisonDatabase.toString())) {
            timestamp = "_" + new Date().getTime();
        }
        File scriptFile = new File(output, packageBodyName + timestamp + ".sql");
        try {
            FileUtil.write(packageBodyText, scriptFile);
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        }
        //set external file location and remove body from change.
        packageBody.setPath(LiquibaseConfiguration.getInstance().getConfiguration(StoredLogicConfiguration.class)
                .getFilePathPrefix(missingObject.getSchema()) + "packagebody/" + scriptFile.getName());
        // The text is cleared only after the write, which needs it. The stored path is the prefix
        // plus "packagebody/" plus the file name, e.g. "hr/packagebody/PKG_A.sql".
        packageBody.setPackageBodyText(null);

        return change;
    }
}
