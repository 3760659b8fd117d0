/*
 * Builds the same changed-procedure change as its parent, but writes the new procedure body to a
 * separate SQL file and points the change at that file instead of embedding the text. It takes
 * over from its parent only while the inline SQL setting is off.
 */
package com.dradedex.liquibase.ext.storedlogic.storedproc;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;
import com.dradedex.liquibase.ext.storedlogic.AbstractMissingStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.util.ObjectSqlFileUtil;

import liquibase.change.Change;
import liquibase.change.core.CreateProcedureChange;
import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;

public class ChangedStoredProcedureExternalFileChangeGenerator extends ChangedStoredProcedureChangeGenerator {

    /**
     * @see ChangedStoredProcedureChangeGenerator#getPriority(java.lang.Class,
     * liquibase.database.Database)
     */
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {

        // With inline SQL off, a StoredProcedure gets the parent's 101 plus 100, which is 201, so
        // this generator outranks the parent. With inline SQL on it returns PRIORITY_NONE, and the
        // parent handles the type.
        if (!((Boolean) LiquibaseProConfiguration.INLINE_SQL_KEY.getCurrentValue())
                && StoredProcedure.class.isAssignableFrom(objectType)) {
            return super.getPriority(objectType, database) + 100;
        }
        return PRIORITY_NONE;
    }

    /**
     * @see ChangedStoredProcedureChangeGenerator#fixChanged(liquibase.structure.DatabaseObject,
     * liquibase.diff.ObjectDifferences, liquibase.diff.output.DiffOutputControl,
     * liquibase.database.Database, liquibase.database.Database,
     * liquibase.diff.output.changelog.ChangeGeneratorChain)
     */
    @Override
    public Change[] fixChanged(
            DatabaseObject databaseObject,
            ObjectDifferences objectDifferences,
            DiffOutputControl aDiffOutputControl,
            Database aDatabase,
            Database aComparisonDatabase,
            ChangeGeneratorChain aChangeGeneratorChain) {

        Change[] changes = super.fixChanged(
                databaseObject,
                objectDifferences,
                aDiffOutputControl,
                aDatabase,
                aComparisonDatabase,
                aChangeGeneratorChain);
        
        // No body difference means no change, so there is no file to write.
        if (changes == null) {
            return null;
        }
        
        // Locates the procedure change inside the array that the parent produced.
        final CreateProcedureChange change = AbstractMissingStoredLogicChangeGenerator
                .findChange(CreateProcedureChange.class, changes);
        change.setRelativeToChangelogFile(true);

        // The body is written out through ObjectSqlFileUtil. The returned path is then treated as
        // relative to the changelog file, as set just above.
        String objectSqlPath = ObjectSqlFileUtil.writeObjectSql(
                (StoredDatabaseLogic) (StoredProcedure) databaseObject);

        change.setPath(objectSqlPath);
        // Clearing the text last leaves the file path as the change's only source of the procedure
        // body.
        change.setProcedureText(null);

        return changes;
    }
}
