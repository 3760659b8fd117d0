/*
 * Runs a configured rule against changesets and, when the scope covers a live database, against
 * the database objects a diff reports as missing. The outcomes are combined into one boolean that
 * is true if any single check returned true. evaluate reads changesets, snapshot, database and
 * rule settings from the facts and validates the rule's parameters. It then runs each selected
 * changeset inside a child Liquibase scope through the overridable internalEvaluate and rollback
 * hooks. Subclasses supply the two abstract internalEvaluate methods, and the overloads that take
 * a results map replace them when earlier results are present in the facts. generateSqlFromChange
 * renders a change's SQL and memoizes it in a static map.
 */
package com.dradedex.liquibase.ext.rules.core;

import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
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
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;
import liquibase.structure.DatabaseObject;

public abstract class AbstractLiquibaseDynamicRule extends AbstractLiquibaseRule {

    /**
     * Shared by every rule instance and keyed by the change's checksum and the database type, so a
     * later call with an equal checksum and database type gets the stored SQL.
     */
    private static final Map<String, String> generatedSqlCache = new HashMap<>();

    /**
     * Final, so subclasses cannot alter the order: parameter validation, then changesets, then
     * database objects. Failures in the database checks are recorded through putResultUnsuccessful
     * but never change the returned value.
     */
    public final boolean evaluate(Facts facts) {
        List<ChangeSet> changeSets = new FactsAccessor<List<ChangeSet>>().getFact(FactEnum.CHANGESETS.toString(), facts);
        LazyDatabaseSnapshot lazyDatabaseSnapshot = new FactsAccessor<LazyDatabaseSnapshot>().getFact(FactEnum.DATABASE_SNAPSHOT.toString(), facts);

        // With no changesets, no snapshot and no earlier results there is nothing to check, so a
        // successful result with no changeset is recorded and its return value is passed back.
        if (changeSets == null && lazyDatabaseSnapshot == null && !hasResults(facts)) {
            return putResultSuccessful((ChangeSet) null, false, null);
        }

        // changeset stuff
        Database database = new FactsAccessor<Database>().getFact(FactEnum.DATABASE.toString(), facts);
        DynamicRule dr = new FactsAccessor<DynamicRule>().getFact(FactEnum.INSTANCE_SETTINGS.toString(), facts);

        // dr must be present in the facts, because validateParameters calls methods on it.
        if (!validateParameters(dr)) {
            return putResultUnsuccessful((ChangeSet) null, "Validation failed on the parameters for this rule.", dr);
        }

        // Track collective results
        AtomicBoolean result = new AtomicBoolean(false);

        if (changeSets != null) {
            for (ChangeSet changeSet : changeSets) {
                if (shouldBeEvaluated(changeSet, dr)) {
                    final HashMap<String, Object> scopedValues = new HashMap<>();
                    try {
                        Scope.child(scopedValues, () -> {
                            // If RULE_RESULTS is present, the chained overload runs with the
                            // results map and config settings. Otherwise the database overload
                            // runs, and by default it forwards to the abstract
                            // internalEvaluate(changeSet, dr).
                            final Map<ChangeSet, LiquibaseQualityCheckResult> changeSetResults =
                                new FactsAccessor<Map<ChangeSet, LiquibaseQualityCheckResult>>().getFact(FactEnum.RULE_RESULTS.toString(), facts);
                            boolean thisResult;
                            if (changeSetResults != null) {
                                thisResult = internalEvaluate(changeSet, changeSetResults, dr, new FactsAccessor<CheckSettingsConfig>().getFact(FactEnum.CONFIG_SETTINGS.toString(), facts));
                            } else {
                                thisResult = internalEvaluate(changeSet, database, dr);
                            }
                            // This acts as a logical OR. For results false, true, false, the flag
                            // becomes true at the second changeset and stays true.
                            if (!result.get()) {
                                result.set(thisResult);
                            }
                            // Boolean.TRUE.equals treats a missing CHECK_ROLLBACKS fact as false.
                            // The return values of the rollback hooks are not folded into result.
                            if (Boolean.TRUE.equals(new FactsAccessor<Boolean>().getFact(FactEnum.CHECK_ROLLBACKS.toString(), facts))) {
                                if (changeSetResults != null) {
                                    internalRollbackEvaluate(changeSet, changeSetResults, dr, new FactsAccessor<CheckSettingsConfig>().getFact(FactEnum.CONFIG_SETTINGS.toString(), facts));
                                } else {
                                    internalRollbackEvaluate(changeSet, changeSet.getRollback().getChanges(), database, dr);
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Any exception from the child scope, checked or not, is rethrown
                        // unchecked and stops the remaining changesets from being evaluated.
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        // database checks, only can run for current database, and only on certain rules
        Boolean scopeContainsDatabase = new FactsAccessor<Boolean>().getFact(FactEnum.SCOPE_CONTAINS_DATABASE.toString(), facts);
        // Database checks need a snapshot and SCOPE_CONTAINS_DATABASE set explicitly to true; a
        // missing flag counts as false.
        if ((lazyDatabaseSnapshot != null) && (scopeContainsDatabase != null) && scopeContainsDatabase) {

            // get differences between actual database and changelog objects

            try {
                DiffResult diffResult = lazyDatabaseSnapshot.createDiffResult();
                Database snapshotDatabase = lazyDatabaseSnapshot.getDatabase();
                // Only objects the diff lists as missing are checked, skipping Liquibase's own
                // tracking objects and any object the rule's filter rejects.
                for (DatabaseObject databaseObject : diffResult.getMissingObjects()) {
                    if (!snapshotDatabase.isLiquibaseObject(databaseObject) && shouldBeEvaluated(databaseObject, dr)) {
                        // This reads the same RULE_RESULTS fact used for changesets, here typed by
                        // DatabaseObject.
                        final Map<DatabaseObject, LiquibaseQualityCheckResult> databaseResults =
                            new FactsAccessor<Map<DatabaseObject, LiquibaseQualityCheckResult>>().getFact(FactEnum.RULE_RESULTS.toString(), facts);
                        try {
                            evaluateDatabaseObject(facts, databaseObject, lazyDatabaseSnapshot, databaseResults, dr, result);
                        } catch (CommandExecutionException e) {
                            // A failure on one object is logged and recorded against that object,
                            // and the loop then moves on to the next object.
                            Scope.getCurrentScope().getLog(getClass()).severe("Failed to run the database check on " + databaseObject, e);
                            putResultUnsuccessful(databaseObject, "Failed to run the database check on this object", dr);
                        }
                    }
                }

            } catch (DatabaseException | InvalidExampleException | CommandExecutionException e) {
                // If the diff cannot be built, every database check is skipped and one
                // unsuccessful result with no object is recorded.
                Scope.getCurrentScope().getLog(getClass()).severe("Failed to generate diff from database snapshot, and thus failed to run the database checks.", e);
                putResultUnsuccessful((DatabaseObject) null, "Failed to generate diff from database snapshot", dr);
            }

        }

        return result.get();
    }

    /**
     * Runs the check in a child scope that holds the snapshot and database under the fact names,
     * so code inside can read them from the current scope. Any exception is wrapped as
     * CommandExecutionException so the caller's per-object catch handles it.
     */
    private void evaluateDatabaseObject(Facts facts, DatabaseObject databaseObject, LazyDatabaseSnapshot lazyDatabaseSnapshot, Map<DatabaseObject, LiquibaseQualityCheckResult> databaseResults, DynamicRule dr, AtomicBoolean result) throws CommandExecutionException {
        try {
            final HashMap<String, Object> scopedValues = new HashMap<>();
            scopedValues.put(FactEnum.DATABASE_SNAPSHOT.toString(), lazyDatabaseSnapshot.getSnapshot());
            scopedValues.put(FactEnum.DATABASE.toString(), lazyDatabaseSnapshot.getDatabase());

            Scope.child(scopedValues, () -> {
                boolean thisResult;
                if (databaseResults != null) {
                    thisResult = internalEvaluate(databaseObject, databaseResults, dr, new FactsAccessor<CheckSettingsConfig>().getFact(FactEnum.CONFIG_SETTINGS.toString(), facts));
                } else {
                    thisResult = internalEvaluate(databaseObject, dr);
                }
                if (!result.get()) {
                    result.set(thisResult);
                }
            });
        } catch (Exception e) {
            throw new CommandExecutionException(e);
        }
    }

    /**
     * @return whether the facts hold the results of the checks run before (a chain is evaluated on them)
     */
    protected boolean hasResults(Facts facts) {
        // Only presence matters, so the fact is read as Object.
        return new FactsAccessor<Object>().getFact(FactEnum.RULE_RESULTS.toString(), facts) != null;
    }

    public abstract boolean internalEvaluate(ChangeSet changeSet, DynamicRule dr);

    public abstract boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule dr);

    /**
     * The chained overloads default to returning true; rules that run in a chain override them.
     */
    public boolean internalEvaluate(ChangeSet changeSet, Map<ChangeSet, LiquibaseQualityCheckResult> result, DynamicRule dr, final CheckSettingsConfig settings) {
        return true;
    }

    public boolean internalEvaluate(DatabaseObject databaseObject, Map<DatabaseObject, LiquibaseQualityCheckResult> result, DynamicRule dr, final CheckSettingsConfig settings) {
        return true;
    }

    /**
     * By default the database is ignored and the two-argument abstract overload decides.
     */
    public boolean internalEvaluate(ChangeSet changeSet, Database database, DynamicRule dr) {
        return internalEvaluate(changeSet, dr);
    }

    /**
     * The rollback hooks default to false, and evaluate ignores what they return anyway.
     */
    public boolean internalRollbackEvaluate(ChangeSet changeSet, Map<ChangeSet, LiquibaseQualityCheckResult> result, DynamicRule dr, final CheckSettingsConfig settings) {
        return false;
    }

    public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> rollbackChanges, Database database, DynamicRule dr) {
        return false;
    }

    public static String generateSqlFromChange(Change change, Database database) throws IllegalStateException {

        // The key joins the checksum and the database short name. For example, checksum C with
        // short name postgresql gives C:postgresql, and a null database gives C:null.
        String key = generateKey(change) + ":" + (database == null ? null : database.getShortName());
        // Reuses SQL already generated for a change with the same checksum and database type.
        if (generatedSqlCache.containsKey(key)) {
            return generatedSqlCache.get(key);
        }

        StringBuilder builder = new StringBuilder();
        // A statement can yield several Sql objects, and each is appended followed by a newline.
        // Two statements with one Sql each give "s1\ns2\n".
        SqlStatement[] statement = change.generateStatements(database);
        for (SqlStatement aStatement : statement) {
            Sql[] sqls = SqlGeneratorFactory.getInstance().generateSql(aStatement, database);
            for (Sql oneSql : sqls) {
                builder.append(oneSql.toSql());
                builder.append("\n");
            }
        }

        generatedSqlCache.put(key, builder.toString());
        return builder.toString();
    }

    private static String generateKey(Change change) {
        // The key depends only on the checksum, so two changes with equal checksums share their
        // cached SQL.
        return change.generateCheckSum().toString();
    }

    /**
     * Passes only when the instance has at least one parameter and at least as many as the rule
     * parameters that have no shouldPrompt value and were not added after release. Only counts are
     * compared, not names. For example, with three rule parameters, one of them with shouldPrompt
     * set, two are required: an instance with one fails and one with two passes.
     */
    private boolean validateParameters(DynamicRule dynamicRule) {

        List<DynamicRuleParameter> parameters = dynamicRule.getParameters();

        // An empty list fails even when the rule itself requires no parameters.
        if ((parameters == null) || parameters.isEmpty()) {
            String msg = String.format("Rule instance %s has no value parameters.  No check performed", dynamicRule.getName());
            Scope.getCurrentScope().getLog(getClass()).warning(msg);
            return false;
        }

        List<RuleParameter<?>> ruleParams = getParameters();

        // get all the rule params that are missing some value.
        // we have to filter out the rule parameters that the user skipped over.
        long size = ruleParams.stream()
            .filter(p -> (p.getShouldPrompt() == null)
                    && !p.isAddedAfterRelease())
            .count();

        // On false, evaluate records an unsuccessful result and returns without checking anything.
        if (parameters.size() < size) {
            String msg = String.format("Rule instance %s has some missing value parameters.  No check performed.%nRun checks customize to supply values for the missing parameters.",
                    dynamicRule.getName());
            Scope.getCurrentScope().getLog(getClass()).warning(msg);
            return false;
        } else {
            return true;
        }
    }
}
