/*
 * Extends the changed-function generator to move the new body out of the changelog. It outranks
 * the parent only while inline SQL is off, reuses the parent's changes, and then stores the body
 * in a file that the change refers to by path.
 */
package com.dradedex.liquibase.ext.storedlogic.function;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;
import com.dradedex.liquibase.ext.storedlogic.AbstractMissingStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.change.CreateFunctionChange;
import com.dradedex.liquibase.ext.util.ObjectSqlFileUtil;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;

/**
 * Unless liquibase.pro.sql.inline is set, writes the body of a changed function to a .sql file in
 * the changelog's objects folder and points the change at it.
 */
public class ChangedFunctionExternalFileChangeGenerator extends ChangedFunctionChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Returns 201 for functions while inline SQL is off, beating the parent's 101. With inline
        // SQL on it returns PRIORITY_NONE, so the parent handles the diff alone.
        if (!LiquibaseProConfiguration.INLINE_SQL_KEY.getCurrentValue() && Function.class.isAssignableFrom(objectType)) {
            return super.getPriority(objectType, database) + 100;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences differences, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        Change[] changes = super.fixChanged(changedObject, differences, control, referenceDatabase, comparisonDatabase, chain);
        // Null means the body did not differ, so there is nothing to write out.
        if (changes == null) {
            return null;
        }
        // The create change is looked up in the array, because the parent may return it wrapped
        // among other changes.
        CreateFunctionChange change = AbstractMissingStoredLogicChangeGenerator.findChange(CreateFunctionChange.class, changes);
        change.setRelativeToChangelogFile(true);
        // The body is read and written to the file before it is cleared on the next line. The path
        // is resolved relative to the changelog, so the change ends up holding only the path.
        change.setPath(ObjectSqlFileUtil.writeObjectSql(changedObject, change.getFunctionBody()));
        change.setFunctionBody(null);
        return changes;
    }
}
