/*
 * Generates a create-trigger change whose SQL lives in a separate .sql file instead of inline in
 * the changelog. It takes over from MissingTriggerChangeGenerator by a higher priority, but only
 * for triggers, when inline SQL is switched off and a Pro license is valid. fixMissing lets the
 * parent build the changes, then rewrites the CreateTriggerChange: it writes the body out through
 * ObjectSqlFileUtil, points the change at the file's path, and clears the inline body.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.CreateTriggerChange;
import com.dradedex.liquibase.ext.util.ObjectSqlFileUtil;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.license.LicenseServiceUtils;
import liquibase.servicelocator.LiquibaseService;
import liquibase.structure.DatabaseObject;

@LiquibaseService
public class MissingTriggerExternalFileChangeGenerator extends MissingTriggerChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Only applies when trigger SQL is not kept inline in the changelog
        Boolean externalTriggers = LiquibaseProConfiguration.INLINE_SQL_KEY.getCurrentValue();

        // A true inline-SQL setting, or a non-trigger type, returns -1 so the inline parent
        // generator handles the object.
        if (externalTriggers || !Trigger.class.isAssignableFrom(objectType)) {
            return -1;
        }
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }

        // Adding 100 to the parent's priority makes this generator outrank the parent for the same
        // trigger.
        return super.getPriority(objectType, database) + 100;
    }

    @Override
    public Change[] fixMissing(DatabaseObject databaseObject, DiffOutputControl diffOutputControl, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain changeGeneratorChain) {
        Change[] changes = super.fixMissing(databaseObject, diffOutputControl, referenceDatabase, comparisonDatabase, changeGeneratorChain);
        CreateTriggerChange change = findChange(CreateTriggerChange.class, changes);
        // The path set below is resolved relative to the changelog file.
        change.setRelativeToChangelogFile(true);

        // Write the trigger body to an external .sql file and reference it by path
        Trigger trigger = (Trigger) databaseObject;
        String relativePath = trigger.getTableName();
        if (relativePath != null) {
            // A trigger TRG_AUDIT on table ORDERS gives "trigger/ORDERS_TRG_AUDIT.sql". With no
            // table name the path stays null when handed to writeObjectSql.
            relativePath = "trigger/" + relativePath + "_" + trigger.getName() + ".sql";
        }
        change.setPath((ObjectSqlFileUtil.writeObjectSql(trigger, trigger.getBody(), relativePath)));
        // The body is cleared after the file is written, so the SQL appears only in the external
        // file.
        change.setTriggerBody(null);

        return changes;
    }
}
