/*
 * Writes the changed procedure body to a .sql file on disk and makes the change point at that file
 * instead of holding the text inline. It only takes part when Config yields a procedure file path,
 * and then it outranks its parent by 100. fixChanged lets the parent build the change, writes the
 * file, sets the path and clears the inline text.
 */
package com.dradedex.liquibase.ext.storedlogic.storedproc;

import com.dradedex.liquibase.ext.storedlogic.AbstractMissingStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.config.Config;
import com.dradedex.liquibase.ext.storedlogic.config.StoredLogicConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import liquibase.change.Change;
import liquibase.change.core.CreateProcedureChange;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredProcedure;
import liquibase.util.FileUtil;

public class ChangedStoredProcedureExternalFileChangeGenerator extends ChangedStoredProcedureChangeGenerator {

    /**
     * Asks the Config singleton for the "procedure" file location of the given schema. getPriority
     * passes null to learn whether any location is configured at all.
     */
    private String getPath(Schema schema) {
        Config config = Config.getInstance();
        return config.getFilePath(schema, "procedure");
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if ((getPath(null) != null) && StoredProcedure.class.isAssignableFrom(objectType)) {
            return super.getPriority(objectType, database)+100;
        }

        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences differences, DiffOutputControl
            control, Database
            referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        Change[] changes = super.fixChanged(changedObject, differences, control, referenceDatabase,
                comparisonDatabase, chain);

        // No body difference means there is nothing to write, so no file or directory is created.
        if (changes == null) {
            return null;
        }
        CreateProcedureChange createChange = AbstractMissingStoredLogicChangeGenerator.findChange(CreateProcedureChange.class,
                changes);
        String name = createChange.getProcedureName();
        String contents = createChange.getProcedureText();
        File baseFilePath = new File(getPath(changedObject.getSchema()));

        if (!baseFilePath.exists()) {
            baseFilePath.mkdirs();
        }

        // This check runs after mkdirs, whose result is ignored. Both a failed creation and an
        // existing plain file at this path end here.
        if (!baseFilePath.isDirectory() ) {
            throw new UnexpectedLiquibaseException(baseFilePath.getAbsolutePath() +
                    " is not a directory");
        }

        // The millisecond timestamp stops repeated runs from overwriting earlier files. For
        // example, procedure p at time 12345 becomes p_12345.sql.
        File file = new File(baseFilePath, name + "_" + new Date().getTime() + ".sql");
        try {
            FileUtil.write(contents, file);
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        }
        // The stored path is the configured prefix plus "procedure/" plus the file name, not the
        // directory used for writing. The text is then nulled, so the change refers only to the
        // file.
        createChange.setPath(LiquibaseConfiguration.getInstance().getConfiguration(StoredLogicConfiguration.class)
                .getFilePathPrefix(changedObject.getSchema()) + "procedure/" + file.getName());
        createChange.setProcedureText(null);

        return changes;
    }
}
