package com.dradedex.liquibase.ext.storedlogic;

import liquibase.diff.output.changelog.AbstractChangeGenerator;
import liquibase.diff.output.changelog.UnexpectedObjectChangeGenerator;
import liquibase.structure.DatabaseObject;

/**
 * Base of the generators that drop stored logic found only in the comparison database.
 */
public abstract class AbstractUnexpectedStoredLogicChangeGenerator extends AbstractChangeGenerator implements UnexpectedObjectChangeGenerator {

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        return null;
    }

    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        return null;
    }
}
