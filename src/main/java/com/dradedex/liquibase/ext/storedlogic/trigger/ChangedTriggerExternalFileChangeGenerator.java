/*
 * Writes the new body of a changed trigger to a .sql file and makes the create change refer to
 * that file by path, on top of the changes the parent generator builds from the diff. Like its
 * missing-trigger counterpart, it is active only when a trigger file path is configured.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger;

import com.dradedex.liquibase.ext.storedlogic.config.Config;
import com.dradedex.liquibase.ext.storedlogic.config.StoredLogicConfiguration;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.CreateTriggerChange;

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
public class ChangedTriggerExternalFileChangeGenerator extends ChangedTriggerChangeGenerator {

    private String getPath(Schema schema) {
        return Config.getInstance().getFilePath(schema, "trigger");
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // A null schema looks up the general file path; when that path is present, triggers rank
        // at 101 plus 100.
        if (getPath(null) == null) {
            return PRIORITY_NONE; // no external files configured; skip
        }
        if (Trigger.class.isAssignableFrom(objectType)) {
            return super.getPriority(objectType, database) + 100;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixChanged(DatabaseObject missingObject, ObjectDifferences differences, DiffOutputControl
            control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain
            chain) {
        Change[] changes = super.fixChanged(missingObject, differences, control, referenceDatabase, comparisonDatabase,
                chain);
        // No body or state difference means nothing to write, and null is returned rather than an
        // empty array.
        if (changes == null || changes.length == 0) {
            return null;
        }
        // Only create changes carry a body; enable and disable changes pass through untouched in
        // their original order.
        for (Change change2 : changes) {
            if (change2 instanceof CreateTriggerChange) {
                CreateTriggerChange change = (CreateTriggerChange) change2;
                String triggerName = change.getTriggerName();
                String triggerBody = change.getTriggerBody();

                File dir = new File(getPath(missingObject.getSchema()));
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                if (!dir.isDirectory()) {
                    throw new UnexpectedLiquibaseException(dir.getAbsolutePath() + " is not a directory");
                }
                // Unlike the missing-trigger case, the timestamp suffix is always added, so each
                // regenerated body gets a new file name such as trg_audit_<millis>.sql.
                File file = new File(dir, triggerName + "_" + new Date().getTime() + ".sql");
                try {
                    FileUtil.write(triggerBody, file);
                } catch (IOException e) {
                    throw new UnexpectedLiquibaseException(e);
                }
                // The stored path joins the configured prefix for the schema, the trigger folder
                // and the file name, and the inline body is then dropped.
                change.setPath(LiquibaseConfiguration.getInstance().getConfiguration(StoredLogicConfiguration.class)
                        .getFilePathPrefix(missingObject.getSchema()) + "trigger/" + file.getName());
                change.setTriggerBody(null);
            }
        }
        return changes;
    }

}
