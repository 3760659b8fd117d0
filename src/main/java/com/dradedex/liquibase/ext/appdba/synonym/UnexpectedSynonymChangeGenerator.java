/*
 * Builds the dropSynonym change for a synonym that only the comparison snapshot has. It names the
 * synonym the same way MissingSynonymChangeGenerator does: the schema is written only for a
 * private synonym, and only when the output control includes it. It passes on the object type but
 * not the target's name or schema.
 */
package com.dradedex.liquibase.ext.appdba.synonym;

import com.dradedex.liquibase.ext.appdba.synonym.change.DropSynonymChange;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.AbstractChangeGenerator;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.UnexpectedObjectChangeGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

/**
 * A synonym that only the target database has becomes a dropSynonym change, before the tables
 * and views it may point to are dropped.
 */
public class UnexpectedSynonymChangeGenerator extends AbstractChangeGenerator implements UnexpectedObjectChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        return Synonym.class.isAssignableFrom(objectType) ? PRIORITY_DEFAULT : PRIORITY_NONE;
    }

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        return null;
    }

    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        // Orders the synonym drop ahead of the table and view drops.
        return new Class[]{Table.class, View.class};
    }

    @Override
    public Change[] fixUnexpected(DatabaseObject unexpectedObject, DiffOutputControl control, Database referenceDatabase,
                                  Database comparisonDatabase, ChangeGeneratorChain chain) {
        Synonym synonym = (Synonym) unexpectedObject;
        DropSynonymChange change = new DropSynonymChange();
        change.setSynonymName(synonym.getName());
        change.setPrivate(synonym.isPrivate());
        // A private synonym must carry a schema here, because its catalog and schema names are
        // read from it without a null check.
        if (synonym.isPrivate() && control.getIncludeCatalog()) {
            change.setSynonymCatalogName(synonym.getSchema().getCatalogName());
        }
        if (synonym.isPrivate() && control.getIncludeSchema()) {
            change.setSynonymSchemaName(synonym.getSchema().getName());
        }
        // Only the object type of the target is kept; its name and schema are not set on the drop.
        change.setObjectType(synonym.getObjectType());
        return new Change[]{change};
    }
}
