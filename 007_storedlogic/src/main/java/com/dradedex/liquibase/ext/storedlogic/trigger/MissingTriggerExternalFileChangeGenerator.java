/*
 * Extends the missing-trigger generator so the new trigger's body is written to a .sql file, and
 * the changelog change points at that file instead of carrying the body inline. It runs only when
 * a trigger file path is configured, and then outranks its parent.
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
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.servicelocator.LiquibaseService;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.util.FileUtil;

@LiquibaseService
public class MissingTriggerExternalFileChangeGenerator extends MissingTriggerChangeGenerator {

    private String getPath(Schema schema) {
        return Config.getInstance().getFilePath(schema, "trigger");
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Asking with a null schema checks the general setting; when it is set, triggers get the
        // parent's 101 plus 100, so 201.
        if (getPath(null) == null) {
            return PRIORITY_NONE; // no external files configured; skip
        }
        if (Trigger.class.isAssignableFrom(objectType)) {
            return super.getPriority(objectType, database) + 100;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl control, Database
        referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        Change[] changes = super.fixMissing(missingObject, control, referenceDatabase,
            comparisonDatabase, chain);

        // Edits the CreateTriggerChange inside the array the parent built, so the same array is
        // returned with the edited change.
        CreateTriggerChange change = findChange(CreateTriggerChange.class, changes);

        String triggerName = change.getTriggerName();
        String triggerBody = change.getTriggerBody();

        File dir = new File(getPath(missingObject.getSchema()));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Catches both a failed mkdirs and a path that already names a plain file.
        if (!dir.isDirectory()) {
            throw new UnexpectedLiquibaseException(dir.getAbsolutePath() + " is not a directory");
        }
        // When the two databases print differently, the file name gets the current time in
        // milliseconds, giving trg_audit_<millis>.sql instead of trg_audit.sql.
        String suffix = "";
        if (!referenceDatabase.toString().equalsIgnoreCase(comparisonDatabase.toString())) {
            suffix = "_" + new Date().getTime();
        }

        File file = new File(dir, triggerName + suffix + ".sql");
        try {
            FileUtil.write(triggerBody, file);
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        }
        change.setPath(LiquibaseConfiguration.getInstance().getConfiguration
            (StoredLogicConfiguration.class)
            .getFilePathPrefix(missingObject.getSchema()) + "trigger/" + file.getName());
        // The body now lives in the file, so it is cleared after the path is set.
        change.setTriggerBody(null);

        return changes;
    }

}
