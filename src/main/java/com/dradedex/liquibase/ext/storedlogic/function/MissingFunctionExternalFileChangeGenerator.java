/*
 * Outranks MissingFunctionChangeGenerator while inline SQL is off. It takes the change that the
 * parent builds and swaps the inline body for a path to a file holding the function's SQL.
 */
package com.dradedex.liquibase.ext.storedlogic.function;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;
import com.dradedex.liquibase.ext.storedlogic.function.change.CreateFunctionChange;
import com.dradedex.liquibase.ext.util.ObjectSqlFileUtil;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;

/**
 * Unless liquibase.pro.sql.inline is set, writes the body of a missing function to a .sql file in
 * the changelog's objects folder and points the change at it.
 */
public class MissingFunctionExternalFileChangeGenerator extends MissingFunctionChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Returns 201 for functions while inline SQL is off, so this generator wins over the
        // parent's 101. Otherwise it returns PRIORITY_NONE and leaves the parent in charge.
        if (!LiquibaseProConfiguration.INLINE_SQL_KEY.getCurrentValue() && Function.class.isAssignableFrom(objectType)) {
            return super.getPriority(objectType, database) + 100;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        Change[] changes = super.fixMissing(missingObject, control, referenceDatabase, comparisonDatabase, chain);
        CreateFunctionChange change = findChange(CreateFunctionChange.class, changes);
        change.setRelativeToChangelogFile(true);
        // The file is written from the Function object itself rather than from the change's body.
        // The body is cleared afterwards, so the change carries only the relative path.
        change.setPath(ObjectSqlFileUtil.writeObjectSql((Function) missingObject));
        change.setFunctionBody(null);
        return changes;
    }
}
