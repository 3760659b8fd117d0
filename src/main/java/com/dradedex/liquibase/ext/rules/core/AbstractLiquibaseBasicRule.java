/*
 * Runs a parameterless check over the changesets in the facts and, when the facts say the scope
 * holds the database, over the objects a lazy snapshot's diff lists as missing. evaluate reads the
 * changesets, snapshot, settings and flags through FactsAccessor. It calls the subclass's matching
 * internalEvaluate for each item that shouldBeEvaluated admits and returns true when any call
 * returned true. Each call runs in a child Liquibase Scope, and database calls also get the
 * snapshot and database as scope values.
 */
package com.dradedex.liquibase.ext.rules.core;

import com.dradedex.liquibase.ext.checks.config.model.BasicRule;
import com.dradedex.liquibase.ext.command.checks.LazyDatabaseSnapshot;
import com.dradedex.liquibase.ext.rules.api.FactEnum;
import com.dradedex.liquibase.ext.rules.api.Facts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.diff.DiffResult;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.InvalidExampleException;
import liquibase.structure.DatabaseObject;

/**
 * A check without parameters: evaluated on each changeset of the facts and, when the run's scope holds the
 * database, on each object of the database snapshot.
 */
public abstract class AbstractLiquibaseBasicRule extends AbstractLiquibaseRule {

    public final boolean evaluate(Facts facts) {
        List<ChangeSet> changeSets = new FactsAccessor<List<ChangeSet>>().getFact(FactEnum.CHANGESETS.toString(), facts);
        LazyDatabaseSnapshot lazyDatabaseSnapshot = new FactsAccessor<LazyDatabaseSnapshot>().getFact(FactEnum.DATABASE_SNAPSHOT.toString(), facts);

        // With neither changesets nor a snapshot there is nothing to check, so a success with null
        // changeset and settings is recorded and its return value passed back.
        if (changeSets == null && lazyDatabaseSnapshot == null) {
            return putResultSuccessful((ChangeSet) null, false, null);
        }

        BasicRule basicRule = new FactsAccessor<BasicRule>().getFact(FactEnum.INSTANCE_SETTINGS.toString(), facts);
        // Atomic so the lambda given to Scope.child can update it; it only moves from false to
        // true, making the result an OR of every call.
        AtomicBoolean result = new AtomicBoolean(false);

        if (changeSets != null) {
            for (ChangeSet changeSet : changeSets) {
                if (shouldBeEvaluated(changeSet, basicRule)) {
                    try {
                        Scope.child(new HashMap<>(), () -> {
                            boolean thisResult = internalEvaluate(changeSet, basicRule);
                            // Results false, true, false leave true.
                            if (!result.get()) {
                                result.set(thisResult);
                            }
                            // The rollback check runs only when the CHECK_ROLLBACKS fact is
                            // exactly true, and its return value does not affect the result.
                            if (Boolean.TRUE.equals(new FactsAccessor<Boolean>().getFact(FactEnum.CHECK_ROLLBACKS.toString(), facts))) {
                                internalRollbackEvaluate(changeSet, changeSet.getRollback().getChanges(), basicRule);
                            }
                        });
                    } catch (Exception e) {
                        // Checked exceptions from Scope.child are rethrown unchecked, so one
                        // failing changeset ends the whole evaluation.
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        Boolean scopeContainsDatabase = new FactsAccessor<Boolean>().getFact(FactEnum.SCOPE_CONTAINS_DATABASE.toString(), facts);
        // A null or false scope flag skips the database checks even when a snapshot is present.
        if ((lazyDatabaseSnapshot != null) && Boolean.TRUE.equals(scopeContainsDatabase)) {
            try {
                DiffResult diffResult = lazyDatabaseSnapshot.createDiffResult();
                Database snapshotDatabase = lazyDatabaseSnapshot.getDatabase();
                for (DatabaseObject databaseObject : diffResult.getMissingObjects()) {
                    // Liquibase's own objects, such as its changelog tables, are skipped.
                    if (!snapshotDatabase.isLiquibaseObject(databaseObject) && shouldBeEvaluated(databaseObject, basicRule)) {
                        Map<String, Object> scopedValues = new HashMap<>();
                        scopedValues.put(FactEnum.DATABASE_SNAPSHOT.toString(), lazyDatabaseSnapshot.getSnapshot());
                        scopedValues.put(FactEnum.DATABASE.toString(), snapshotDatabase);
                        boolean thisResult = Scope.child(scopedValues, () -> internalEvaluate(databaseObject, basicRule));
                        if (!result.get()) {
                            result.set(thisResult);
                        }
                    }
                }
            } catch (DatabaseException | InvalidExampleException | CommandExecutionException e) {
                // A diff failure is logged and recorded as one unsuccessful result with a null
                // object. The result flag is not changed and changeset results already gathered
                // stay.
                Scope.getCurrentScope().getLog(getClass()).severe("Failed to generate diff from database snapshot, and thus failed to run the database checks.", e);
                putResultUnsuccessful((DatabaseObject) null, "Failed to generate diff from database snapshot", basicRule);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return result.get();
    }

    public abstract boolean internalEvaluate(ChangeSet changeSet, BasicRule basicRule);

    public abstract boolean internalEvaluate(DatabaseObject databaseObject, BasicRule basicRule);

    /**
     * Default reports no rollback finding.
     */
    public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> rollbackChanges, BasicRule basicRule) {
        // Default reports no rollback finding; subclasses override it to check rollback changes.
        return false;
    }
}
