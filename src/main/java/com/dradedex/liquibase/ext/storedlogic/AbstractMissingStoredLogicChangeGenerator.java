package com.dradedex.liquibase.ext.storedlogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import liquibase.change.Change;
import liquibase.change.core.RawSQLChange;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.diff.output.changelog.AbstractChangeGenerator;
import liquibase.diff.output.changelog.MissingObjectChangeGenerator;
import liquibase.structure.DatabaseObject;

/**
 * Base of the generators that create stored logic found only in the reference database.
 */
public abstract class AbstractMissingStoredLogicChangeGenerator extends AbstractChangeGenerator implements MissingObjectChangeGenerator {

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        return null;
    }

    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        return null;
    }

    /**
     * On SQL Server an object created with QUOTED_IDENTIFIER OFF (the snapshot's
     * usesQuotedIdentifier attribute) must be re-created the same way: the changes are put
     * between SET QUOTED_IDENTIFIER OFF and SET QUOTED_IDENTIFIER ON. Otherwise they are returned
     * as they are.
     */
    public static Change[] wrapWithQuotedIdentifier(DatabaseObject object, Database database, Change[] changes) {
        if (!(database instanceof MSSQLDatabase) || changes == null) {
            return changes;
        }
        Object usesQuotedIdentifier = object.getAttribute(AbstractStoredDatabaseLogicSnapshotGenerator.USES_QUOTED_IDENTIFIER, Object.class);
        if (usesQuotedIdentifier == null || Boolean.parseBoolean(usesQuotedIdentifier.toString()) || "1".equals(usesQuotedIdentifier.toString())) {
            return changes;
        }
        List<Change> wrapped = new ArrayList<>();
        wrapped.add(new RawSQLChange("SET QUOTED_IDENTIFIER OFF"));
        wrapped.addAll(Arrays.asList(changes));
        wrapped.add(new RawSQLChange("SET QUOTED_IDENTIFIER ON"));
        return wrapped.toArray(new Change[0]);
    }

    /**
     * The first change of the given type, or null.
     */
    public static <T> T findChange(Class<T> type, Change[] changes) {
        if (changes != null) {
            for (Change change : changes) {
                if (type.isInstance(change)) {
                    return type.cast(change);
                }
            }
        }
        return null;
    }
}
