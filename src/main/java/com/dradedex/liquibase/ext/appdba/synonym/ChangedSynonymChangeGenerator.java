/*
 * Turns a synonym that differs between the two databases into two changes, a drop followed by a
 * create. It does this by running the unexpected-synonym and missing-synonym generators on the
 * same object. Both changes therefore follow the same name, privacy and schema rules as those
 * generators.
 */
package com.dradedex.liquibase.ext.appdba.synonym;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.AbstractChangeGenerator;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.ChangedObjectChangeGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

/**
 * A synonym is not altered in place (SQL Server cannot replace one): a changed synonym is dropped
 * and created again as the reference database has it.
 */
public class ChangedSynonymChangeGenerator extends AbstractChangeGenerator implements ChangedObjectChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        return Synonym.class.isAssignableFrom(objectType) ? PRIORITY_DEFAULT : PRIORITY_NONE;
    }

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        // Runs after tables and views so that the target of the recreated synonym already exists.
        return new Class[]{Table.class, View.class};
    }

    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        return null;
    }

    @Override
    public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences differences, DiffOutputControl control,
                               Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        Change[] drop = new UnexpectedSynonymChangeGenerator().fixUnexpected(changedObject, control, referenceDatabase, comparisonDatabase, chain);
        Change[] create = new MissingSynonymChangeGenerator().fixMissing(changedObject, control, referenceDatabase, comparisonDatabase, chain);
        // The drop comes first because the create reuses the same name. Each generator returns
        // exactly one change, so index 0 is its whole result.
        return new Change[]{drop[0], create[0]};
    }
}
