/*
 * Builds the createSynonym change for a synonym that only the reference snapshot has, copying its
 * name, privacy and target from the Synonym attributes. The synonym's own catalog and schema are
 * written only for a private synonym, and only when the output control asks for them. The target's
 * catalog and schema are taken from objectSchema whenever it is set.
 */
package com.dradedex.liquibase.ext.appdba.synonym;

import com.dradedex.liquibase.ext.appdba.synonym.change.CreateSynonymChange;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.AbstractChangeGenerator;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.MissingObjectChangeGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

/**
 * A synonym that only the reference database has becomes a createSynonym change, after the
 * tables and views it may point to.
 */
public class MissingSynonymChangeGenerator extends AbstractChangeGenerator implements MissingObjectChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        return Synonym.class.isAssignableFrom(objectType) ? PRIORITY_DEFAULT : PRIORITY_NONE;
    }

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        return new Class[]{Table.class, View.class};
    }

    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        return null;
    }

    @Override
    public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl control, Database referenceDatabase,
                               Database comparisonDatabase, ChangeGeneratorChain chain) {
        Synonym synonym = (Synonym) missingObject;
        CreateSynonymChange change = new CreateSynonymChange();
        change.setSynonymName(synonym.getName());
        change.setPrivate(synonym.isPrivate());
        // A public synonym has no schema, so its location is never written. A private synonym must
        // carry a schema here, because its catalog and schema names are read from it.
        if (synonym.isPrivate() && control.getIncludeCatalog()) {
            change.setSynonymCatalogName(synonym.getSchema().getCatalogName());
        }
        if (synonym.isPrivate() && control.getIncludeSchema()) {
            change.setSynonymSchemaName(synonym.getSchema().getName());
        }
        // Without an object schema, the target is named by its name alone.
        if (synonym.getObjectSchema() != null) {
            change.setObjectCatalogName(synonym.getObjectSchema().getCatalogName());
            change.setObjectSchemaName(synonym.getObjectSchema().getName());
        }
        // The target's name and type are copied even when they are null.
        change.setObjectName(synonym.getObjectName());
        change.setObjectType(synonym.getObjectType());
        return new Change[]{change};
    }
}
