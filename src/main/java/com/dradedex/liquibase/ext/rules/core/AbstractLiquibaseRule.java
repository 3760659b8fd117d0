package com.dradedex.liquibase.ext.rules.core;

import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.MatcherContext;
import com.dradedex.liquibase.ext.command.checks.ChecksRunCommandStep;
import com.dradedex.liquibase.ext.command.checks.LazyDatabaseSnapshot;
import com.dradedex.liquibase.ext.rules.annotation.Rule;
import com.dradedex.liquibase.ext.rules.api.Fact;
import com.dradedex.liquibase.ext.rules.api.FactEnum;
import com.dradedex.liquibase.ext.rules.api.Extension;
import com.dradedex.liquibase.ext.rules.api.Facts;
import com.dradedex.liquibase.ext.rules.api.LiquibaseRule;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.api.SeverityEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.change.core.SQLFileChange;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.license.pro.LicenseTier;
import liquibase.logging.Logger;
import liquibase.structure.DatabaseObject;
import liquibase.util.StringUtil;

/**
 * See {@link LiquibaseRule} documentation.
 */
@Rule
public abstract class AbstractLiquibaseRule implements LiquibaseRule {

    /**
     * Identifier of the Rule, generated as a UUID from the Rule's implementation class's qualified name (in FQCN
     * format, e.g. 'com.example.FooRule').  Renaming the class therefore changes the identifier.
     */
    private final UUID id = UUID.nameUUIDFromBytes(StringUtil.getBytesWithEncoding(getClass().getName()));

    /**
     * SQL contents of SQL changes, shared by all Rules, filled by {@link #getSql(AbstractSQLChange)}.
     */
    private static final ConcurrentHashMap<AbstractSQLChange, String> sqlContentsCache = new ConcurrentHashMap<>();

    @Override
    public final UUID getId() {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SeverityEnum getSeverity() {
        return SeverityEnum.INFO;
    }

    /**
     * The results for the Rule, at the ChangeSet level.
     *
     * @implNote The iteration order of this Map conforms to the order of insertion.
     */
    private final Map<ChangeSet, LiquibaseRuleResult> results = new LinkedHashMap<>();

    /**
     * The results for the Rule, at the DatabaseObject level.
     *
     * @see #results
     */
    private final Map<DatabaseObject, LiquibaseRuleResult> databaseResults = new LinkedHashMap<>();

    /**
     * This constant defines the maximum length of the {@link #getShortName()}'s return value.
     */
    public static final int MAX_SHORT_NAME_LENGTH = 64;

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<ChangeSet, LiquibaseRuleResult> getResults() {
        return results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<DatabaseObject, LiquibaseRuleResult> getDatabaseResults() {
        return databaseResults;
    }

    /**
     * Adds the specified <code>result</code> to the {@link #results map of results} as the result of running this Rule
     * on the given changeset.
     *
     * @param changeSet The Map key for the corresponding <code>result</code>
     * @param result The result to store
     * @return If the result is not {@link LiquibaseRuleResult#hasRuleSucceeded() successful}, returns <code>true</code>.
     * @throws NullPointerException If the <code>result</code> is <code>null</code>.
     */
    private boolean putResult(ChangeSet changeSet, LiquibaseRuleResult result) {
        Objects.requireNonNull(result);
        results.put(changeSet, result);
        // The put replaces any earlier result for this key, so failure iterations collected before
        // this call are dropped.
        return !results.get(changeSet).hasRuleSucceeded();
    }

    /**
     * Adds the specified <code>result</code> to the {@link #databaseResults map of database results} as the result of
     * running this Rule on the given database object.
     *
     * @param databaseObject The Map key for the corresponding <code>result</code>
     * @param result The result to store
     * @return If the result is not {@link LiquibaseRuleResult#hasRuleSucceeded() successful}, returns <code>true</code>.
     * @throws NullPointerException If the <code>result</code> is <code>null</code>.
     * @see #putResult(ChangeSet, LiquibaseRuleResult) sibling method
     */
    private boolean putResult(DatabaseObject databaseObject, LiquibaseRuleResult result) {
        Objects.requireNonNull(result);
        databaseResults.put(databaseObject, result);
        return !databaseResults.get(databaseObject).hasRuleSucceeded();
    }

    @Override
    public List<String> getSupportedChangesetFormats() {
        // Only a rule scoped to DATABASE alone reports no formats. With an empty list, any
        // non-empty changeset fails the format check in shouldBeEvaluated.
        if (getScope().contains(ScopeEnum.DATABASE) && getScope().size() == 1) {
            return Collections.emptyList();
        } else {
            return SupportedChangesetFormats.ALL;
        }
    }

    /**
     * Inner class containing lists of supported changeset/changelog-file formats.
     */
    public static class SupportedChangesetFormats {
        /**
         * shouldBeEvaluated tests these groups with containsAll, so a rule must list every format
         * of a group to accept it.
         */
        public static final List<String> MODELED = Collections.unmodifiableList(Arrays.asList("xml", "yaml", "json"));
        public static final List<String> UNMODELED = Collections.singletonList("sql");
        /**
         * The order is UNMODELED then MODELED: ["sql", "xml", "yaml", "json"].
         */
        public static final List<String> ALL =
                Stream
                        .concat(SupportedChangesetFormats.UNMODELED.stream(), SupportedChangesetFormats.MODELED.stream())
                        .collect(Collectors.toList());
    }

    /**
     * Implements the putResult method for when when rule successfully evaluates a ChangeSet.
     *
     * @param changeSet The ChangeSet we are acting on
     * @param didRuleExecute True if rule was executed on the ChangeSet
     * @param configuredRule The configured rule the result belongs to
     * @return True if the stored result is not successful.
     */
    public boolean putResultSuccessful(ChangeSet changeSet,
                                       final boolean didRuleExecute,
                                       AbstractConfigurableRule configuredRule) {
        return putResultSuccessful(changeSet, didRuleExecute, configuredRule, false);
    }

    public boolean putResultSuccessful(ChangeSet changeSet,
                                       final boolean didRuleExecute,
                                       AbstractConfigurableRule configuredRule, boolean isRollback) {
        // A rule that did not execute stores a result with no configured rule and no iteration.
        if (didRuleExecute) {
            return putResult(changeSet, new LiquibaseRuleResult(this, configuredRule, new RuleIteration(true, isRollback)));
        } else {
            return putResult(changeSet, new LiquibaseRuleResult(this));
        }
    }

    /**
     * Implements the putResult method for when when rule successfully evaluates a DatabaseObject.
     *
     * @param databaseObject The DatabaseObject we are acting on
     * @param didRuleExecute True if rule was executed on the DatabaseObject
     * @param configuredRule The configured rule the result belongs to
     * @return True if the stored result is not successful.
     * @see #putResultSuccessful(ChangeSet, boolean, AbstractConfigurableRule)
     * @see #putResultUnsuccessful(ChangeSet, String, AbstractConfigurableRule)
     */
    public boolean putResultSuccessful(DatabaseObject databaseObject,
                                       final boolean didRuleExecute,
                                       AbstractConfigurableRule configuredRule) {
        if (didRuleExecute) {
            return putResult(databaseObject, new LiquibaseRuleResult(this, configuredRule, new RuleIteration(true)));
        } else {
            return putResult(databaseObject, new LiquibaseRuleResult(this));
        }
    }

    /**
     * Implements the putResult method for when the rule does not successfully evaluate a ChangeSet.
     *
     * @param changeSet The ChangeSet we are acting on
     * @param message Message passed in to be displayed in the generated report for the ChangeSet.
     * @param configuredRule The configured rule the result belongs to
     * @return True if the stored result is not successful.
     */
    public boolean putResultUnsuccessful(ChangeSet changeSet,
                                         String message, boolean isRollback,
                                         AbstractConfigurableRule configuredRule) {
        // Here isRollback comes before configuredRule; it is moved to last place to reach the
        // four-argument overload.
        return putResultUnsuccessful(changeSet, message, configuredRule, isRollback);
    }

    public boolean putResultUnsuccessful(ChangeSet changeSet,
                                         String message,
                                         AbstractConfigurableRule configuredRule) {
        return putResultUnsuccessful(changeSet, message, configuredRule, false);
    }

    public boolean putResultUnsuccessful(ChangeSet changeSet,
                                         String message,
                                         AbstractConfigurableRule configuredRule, boolean isRollback) {
        // This replaces any existing result for the changeset. addFailureRuleIteration appends to
        // the existing result instead.
        return putResult(changeSet, new LiquibaseRuleResult(this, configuredRule, new RuleIteration(false, isRollback, message)));
    }


    /**
     * Implements the putResult method for when the rule does not successfully evaluate a DatabaseObject-scoped
     * {@link ScopeEnum#DATABASE} Rule.
     *
     * @param databaseObject The DatabaseObject we are acting on
     * @param message Message passed in to be displayed in the generated report for the DatabaseObject.
     * @param configuredRule The configured rule the result belongs to
     * @return True if the stored result is not successful.
     * @see #putResultUnsuccessful(ChangeSet, String, AbstractConfigurableRule)
     * @see #putResultSuccessful(ChangeSet, boolean, AbstractConfigurableRule)
     * @see #putResultSuccessful(DatabaseObject, boolean, AbstractConfigurableRule)
     */
    public boolean putResultUnsuccessful(DatabaseObject databaseObject,
                                         String message,
                                         AbstractConfigurableRule configuredRule) {
        return putResult(databaseObject, new LiquibaseRuleResult(this, configuredRule, new RuleIteration(false, message)));
    }

    public boolean putResultUnsuccessful(ChangeSet changeSet, String message, AbstractConfigurableRule configuredRule,
                                         RuleIteration.FailureReason failureReason) {
        return putResult(changeSet, new LiquibaseRuleResult(this, configuredRule, new RuleIteration(failureReason, message)));
    }

    public boolean putResultUnsuccessful(DatabaseObject databaseObject, String message, AbstractConfigurableRule configuredRule,
                                         RuleIteration.FailureReason failureReason) {
        return putResult(databaseObject, new LiquibaseRuleResult(this, configuredRule, new RuleIteration(failureReason, message)));
    }

    public void addFailureRuleIteration(ChangeSet changeSet, Change change, String message, AbstractConfigurableRule configuredRule) {
        addFailureRuleIteration(changeSet, change, message, configuredRule, false);
    }

    public void addFailureRuleIteration(ChangeSet changeSet, Change change, String message, AbstractConfigurableRule configuredRule, boolean isRollback) {
        addFailureRuleIteration(changeSet, change, message, configuredRule, isRollback, null);
    }

    /**
     * Records a failure on the change, with where the pattern matched in its SQL.
     */
    public void addFailureRuleIteration(ChangeSet changeSet, Change change, String message, AbstractConfigurableRule configuredRule, boolean isRollback,
                                        MatcherContext matcherContext) {
        addFailureRuleIteration(changeSet, new RuleIteration(false, isRollback, change, matcherContext, message), configuredRule);
    }

    /**
     * Records that the check does not apply to the changeset: a successful iteration with the reason, which the
     * output shows apart from the issues.
     */
    public void addNonApplicableRuleIteration(ChangeSet changeSet, String message, RuleIteration.FailureReason failureReason, AbstractConfigurableRule configuredRule) {
        addFailureRuleIteration(changeSet, new RuleIteration(true, failureReason, false, message), configuredRule);
    }

    public void addNonApplicableRuleIteration(DatabaseObject databaseObject, String message, RuleIteration.FailureReason failureReason, AbstractConfigurableRule configuredRule) {
        addFailureRuleIteration(databaseObject, new RuleIteration(true, failureReason, false, message), configuredRule);
    }

    /**
     * Convenience method to add a failing {@link RuleIteration} to the current list of {@link RuleIteration}
     * executions for a single ChangeSet.
     */
    public void addFailureRuleIteration(ChangeSet changeSet, String message, AbstractConfigurableRule configuredRule) {
        addFailureRuleIteration(changeSet, message, configuredRule, false);
    }

    public void addFailureRuleIteration(ChangeSet changeSet, String message, AbstractConfigurableRule configuredRule, boolean isRollback) {
        addFailureRuleIteration(changeSet, new RuleIteration(false, isRollback, message), configuredRule);
    }

    /**
     * Convenience method to add a failing {@link RuleIteration} to the current list of {@link RuleIteration}
     * executions for a single DatabaseObject.
     */
    public void addFailureRuleIteration(DatabaseObject databaseObject, String message, AbstractConfigurableRule configuredRule) {
        addFailureRuleIteration(databaseObject, new RuleIteration(false, message), configuredRule);
    }

    /**
     * Convenience method to add a failing {@link RuleIteration} with the given failure reason to the current list of
     * {@link RuleIteration} executions for a single Changeset.
     */
    public void addFailureRuleIteration(ChangeSet changeSet, String message, RuleIteration.FailureReason failureReason, AbstractConfigurableRule configuredRule) {
        addFailureRuleIteration(changeSet, new RuleIteration(failureReason, message), configuredRule);
    }

    public void addFailureRuleIteration(ChangeSet changeSet, String message, RuleIteration.FailureReason failureReason, AbstractConfigurableRule configuredRule, boolean isRollback) {
        addFailureRuleIteration(changeSet, new RuleIteration(failureReason, isRollback, message), configuredRule);
    }

    /**
     * Convenience method to add a failing {@link RuleIteration} with the given failure reason to the current list of
     * {@link RuleIteration} executions for a single DatabaseObject.
     */
    public void addFailureRuleIteration(DatabaseObject databaseObject, String message, RuleIteration.FailureReason failureReason, AbstractConfigurableRule configuredRule) {
        addFailureRuleIteration(databaseObject, new RuleIteration(failureReason, message), configuredRule);
    }

    /**
     * Convenience method to add a specific failing {@link RuleIteration} to the {@link #results} for a specific ChangeSet.
     * <p>
     * This method is called by the convenience methods.
     */
    protected void addFailureRuleIteration(ChangeSet changeSet, RuleIteration ruleIteration, AbstractConfigurableRule configuredRule) {
        // Repeated failures accumulate on one result. Only the first call's configuredRule is
        // kept; later ones are ignored for an existing entry.
        if (results.containsKey(changeSet)) {
            results.get(changeSet).getExecutions().add(ruleIteration);
        } else {
            results.put(changeSet, new LiquibaseRuleResult(this, configuredRule, ruleIteration));
        }
    }

    /**
     * Convenience method to add a failing {@link RuleIteration} to the {@link #databaseResults} for a specific DatabaseObject.
     * <p>
     * This method is called by the convenience methods.
     */
    protected void addFailureRuleIteration(DatabaseObject databaseObject, RuleIteration ruleIteration, AbstractConfigurableRule configuredRule) {
        if (databaseResults.containsKey(databaseObject)) {
            databaseResults.get(databaseObject).getExecutions().add(ruleIteration);
        } else {
            databaseResults.put(databaseObject, new LiquibaseRuleResult(this, configuredRule, ruleIteration));
        }
    }

    /**
     * Convenience method to return value of {@link #execute(Facts)} after a series of checks.
     *
     * @return True if the ChangeSet's result is not successful.
     */
    public boolean returnAtEndOfRule(ChangeSet changeSet, AbstractConfigurableRule instance) {
        return returnAtEndOfRule(changeSet, instance, false);
    }

    public boolean returnAtEndOfRule(ChangeSet changeSet, AbstractConfigurableRule instance, boolean isRollback) {
        // The isEmpty branch is already covered by containsKey. A result already present is left
        // as is, so its not-applicable iterations stay; a failing one gives true.
        if (getResults().isEmpty()) {
            return putResultSuccessful(changeSet, true, instance, isRollback);
        } else if (!getResults().containsKey(changeSet)) {
            return putResultSuccessful(changeSet, true, instance, isRollback);
        } else {
            return !getResults().get(changeSet).hasRuleSucceeded();
        }
    }

    /**
     * Convenience method to return value of {@link #execute(Facts)} after a series of checks.
     *
     * @return True if the DatabaseObject's result is not successful.
     */
    public boolean returnAtEndOfRule(DatabaseObject databaseObject, AbstractConfigurableRule instance) {
        // Same outcome table as the ChangeSet variant: a stored result is kept, and a failure
        // yields true.
        if (getDatabaseResults().isEmpty()) {
            return putResultSuccessful(databaseObject, true, instance);
        } else if (!getDatabaseResults().containsKey(databaseObject)) {
            return putResultSuccessful(databaseObject, true, instance);
        } else {
            return !getDatabaseResults().get(databaseObject).hasRuleSucceeded();
        }
    }

    /**
     * {@inheritDoc}
     *
     * @implNote This provides a default implementation derived from the class's simple name.
     */
    @Override
    public String getName() {
        // The class name is split at case changes, joined with spaces and lowercased, then only
        // the first character is capitalized, e.g. CheckTablesForIndex gives "Check tables for
        // index".
        return StringUtil.upperCaseFirst(StringUtil.join(StringUtil.splitCamelCase(this.getClass().getSimpleName()), " ").toLowerCase());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract String getDescription();

    /**
     * Returns the abbreviated name of the Rule.  The returned value should be no longer than
     * {@value #MAX_SHORT_NAME_LENGTH} characters.
     *
     * @return The Rule's shortened name.
     */
    public abstract String getShortName();

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract int getPriority();

    /**
     * If a rule has no configurable properties, then the return value should be an empty Collection.
     *
     * @return The configurable parameters for this Rule.
     */
    public abstract List<RuleParameter<?>> getParameters();

    /**
     * The parameters that follow from the values given for {@link #getParameters()}, asked for after them.
     *
     * @return none unless the rule overrides it
     */
    public List<RuleParameter<?>> generateSecondaryParameters(List<DynamicRuleParameter> newParameterValues) {
        return Collections.emptyList();
    }

    /**
     * Returns a multi-line String where each line is in the format of "&lt;Rule parameter&gt; = &lt;Rule parameter
     * default value&gt;".
     *
     * @return A String describing the names and default values of parameters for this Rule.
     */
    public String prettyPrintParameters() {
        if (isConfigurable()) {
            // Each parameter gives one line; a null default prints as "null" through string
            // concatenation.
            return StringUtil.join(getParameters()
                            .stream()
                            .map(p -> p.toString() + " = " + p.getDefaultValue())
                            .collect(Collectors.toList()),
                    System.lineSeparator());
        } else {
            // Returned when the parameter list is null or empty.
            return "<None>";
        }
    }

    /**
     * @return <code>true</code> if {@link #getParameters()} returns at least one {@link RuleParameter};
     *         <code>false</code> otherwise.
     */
    public boolean isConfigurable() {
        // getParameters is called twice, so implementations should return the same list on each
        // call.
        return getParameters() != null && !getParameters().isEmpty();
    }

    /**
     * The base implementation does nothing; Rules override this method with their own logic.
     *
     * @param facts The facts involved within this execution
     */
    @Override
    public void execute(Facts facts) throws Exception {
    }

    public String generateErrorMessage(final String customErrorMessage) {
        Objects.requireNonNull(customErrorMessage);
        // Null throws. Surrounding whitespace is trimmed, e.g. "  has no author " gives "Changeset
        // has no author".
        return "Changeset " + customErrorMessage.trim();
    }

    /**
     * Sugar method for getting the List of ChangeSets from the passed-in facts.
     *
     * @param facts The incoming Facts
     * @return A List of ChangeSets from the passed-in facts
     */
    public List<ChangeSet> getChangeSetFromFacts(final Facts facts) {
        // A null Facts and a missing fact both yield null, so callers cannot tell them apart.
        if (facts == null)
            return null;

        Fact<?> changeSet = facts.getFact(FactEnum.CHANGESETS.toString());
        if (changeSet != null) {
            // The cast is unchecked: a list of another element type is not caught here but fails
            // later, where elements are used as ChangeSet.
            return (List<ChangeSet>) changeSet.getValue();
        } else {
            return null;
        }
    }

    /**
     * Sugar method for getting the Database from the passed-in facts.
     *
     * @param facts The incoming Facts
     * @return The database from the passed-in facts
     */
    public Database getDatabaseFromFacts(final Facts facts) {
        if (facts == null)
            return null;

        Fact<?> database = facts.getFact(FactEnum.DATABASE.toString());
        if (database != null) {
            // A fact holding some other type fails here with ClassCastException.
            return (Database) database.getValue();
        } else {
            return null;
        }
    }

    /**
     * Sugar/convenience method for getting the database snapshot from the passed-in facts.
     *
     * @param facts The incoming Facts
     * @return The {@link LazyDatabaseSnapshot} object instance set in the facts
     */
    public LazyDatabaseSnapshot getSnapshotFromFacts(final Facts facts) {
        if (facts == null)
            return null;

        Fact<?> changeSet = facts.getFact(FactEnum.DATABASE_SNAPSHOT.toString());
        if (changeSet != null) {
            return (LazyDatabaseSnapshot) changeSet.getValue();
        } else {
            return null;
        }
    }

    /**
     * Sugar/convenience method for getting the shouldCheckRollback value from the incoming facts.
     *
     * @param facts The incoming Facts
     * @return The shouldCheckRollback value from the passed-in Facts (this can be null)
     */
    @Nullable
    public Boolean getShouldCheckRollbackFromFacts(final Facts facts) {
        if (facts == null)
            return null;

        Fact<?> changeSet = facts.getFact(FactEnum.CHECK_ROLLBACKS.toString());
        if (changeSet != null) {
            // Unlike the other getters, this is annotated nullable; callers must handle null
            // before unboxing.
            return (Boolean) changeSet.getValue();
        } else {
            return null;
        }
    }

    /**
     * Checks whether the changeset's changes are in formats this Rule supports, recording a failure for each
     * unsupported kind.
     *
     * @param changeSet changeset to process
     * @param configurableRule config settings
     * @return <code>false</code> if the changeset contains only changes of unsupported formats
     */
    public boolean shouldBeEvaluated(final ChangeSet changeSet, AbstractConfigurableRule configurableRule) {
        if (changeSet != null) {

            // Any AbstractSQLChange counts as "sql" (unmodeled) and every other change as modeled,
            // whatever the changelog file's own format.
            int modeledCount = 0;
            int unmodeledCount = 0;

            for (Change change : changeSet.getChanges()) {
                if (change instanceof AbstractSQLChange) {
                    unmodeledCount++;
                } else {
                    modeledCount++;
                }
            }

            List<String> supportedChangesetFormats = getSupportedChangesetFormats();

            boolean failedUnmodeled = false;
            boolean failedModeled = false;

            if (unmodeledCount > 0) {
                if (!supportedChangesetFormats.containsAll(SupportedChangesetFormats.UNMODELED)) {
                    // A mixed changeset whose both kinds are unsupported gets two failure
                    // iterations appended to the same result.
                    addFailureRuleIteration(changeSet, new RuleIteration(RuleIteration.FailureReason.INVALID_CHANGELOG_FILE_TYPE), configurableRule);
                    failedUnmodeled = true;
                }
            }

            if (modeledCount > 0) {
                if (!supportedChangesetFormats.containsAll(SupportedChangesetFormats.MODELED)) {
                    addFailureRuleIteration(changeSet, new RuleIteration(RuleIteration.FailureReason.INVALID_CHANGELOG_FILE_TYPE), configurableRule);
                    failedModeled = true;
                }
            }

            // Gives false only when every kind present failed. For example, SQL-only with sql
            // unsupported gives false, and mixed with one kind unsupported gives true even though
            // a failure was recorded. An empty changeset gives true.
            return (unmodeledCount != 0 || !failedModeled) && (modeledCount != 0 || !failedUnmodeled) && (!failedModeled || !failedUnmodeled);
        }

        // A null changeset is treated as evaluable.
        return true;
    }

    /**
     * Convenience method to provide a consistent initial run method.
     *
     * @param databaseObject databaseObject
     * @param configurableRule config settings
     * @return <code>true</code>
     * @implSpec Defaults to true; override as necessary.
     */
    public boolean shouldBeEvaluated(final DatabaseObject databaseObject, AbstractConfigurableRule configurableRule) {
        return true;
    }

    /**
     * Convenience method for retrieving the configured rule from the facts.
     *
     * @param facts The incoming Facts to the Rule
     * @return The AbstractConfigurableRule set in the facts
     */
    public AbstractConfigurableRule getAbstractConfigurableRuleFromFacts(final Facts facts) {
        if (facts == null)
            return null;

        Fact<?> configuredRule = facts.getFact(FactEnum.INSTANCE_SETTINGS.toString());
        // Unlike the other getters, a missing INSTANCE_SETTINGS fact throws NullPointerException
        // instead of returning null; a null Facts still returns null.
        Objects.requireNonNull(configuredRule);
        return (AbstractConfigurableRule) configuredRule.getValue();
    }

    /**
     * @return <code>false</code> if at least one of the {@link RuleParameter}'s default values
     *         is <code>null</code>; <code>true</code> otherwise.
     */
    public final boolean hasDefaultParameterValues() {
        // A null or empty parameter list counts as having all defaults, so such rules are enabled
        // by default.
        if (getParameters() != null) {
            for (RuleParameter<?> parameter : getParameters()) {
                if (parameter.getDefaultValue() == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Retrieves the {@link LicenseTier} that is required to be active for a <b>given</b> {@link ScopeEnum} in
     * order to execute in the {@link ChecksRunCommandStep}.
     *
     * @param forScope The {@link ScopeEnum} for which usage is being authorized.
     *
     * @return The minimum {@link LicenseTier} that is required to evaluate a Rule in the {@link ChecksRunCommandStep}.
     *
     * @implNote The default implementation returns {@link LicenseTier#PRO}.
     */
    @Override
    public LicenseTier getRequiredLicense(ScopeEnum forScope) {
        return LicenseTier.PRO;
    }

    /**
     * Retrieves the lowest {@link LicenseTier} among those required for the scopes configured for the Rule.
     *
     * @return The lowest required {@link LicenseTier}, or {@link LicenseTier#COMMUNITY} if none is required.
     */
    public LicenseTier getMinimumAllowableLicense() {
        List<ScopeEnum> scopes = getScope();
        if (scopes != null) {
            List<LicenseTier> requiredLicenses = new ArrayList<>(scopes.size());
            for (ScopeEnum scope : scopes) {
                LicenseTier requiredLicense = getRequiredLicense(scope);
                if (requiredLicense != null) {
                    requiredLicenses.add(requiredLicense);
                }
            }
            // Null tiers are skipped, and the tier with the smallest getValue wins. An empty scope
            // list gives COMMUNITY. With the default getRequiredLicense, any non-empty scope list
            // gives PRO.
            return requiredLicenses.stream().min(Comparator.comparingInt(LicenseTier::getValue)).orElse(LicenseTier.COMMUNITY);
        } else {
            return LicenseTier.COMMUNITY;
        }
    }

    /**
     * Retrieves the SQL from this Change.  If it is an {@link SQLFileChange}, then it will cache the SQL if caching is
     * enabled.
     *
     * @return A String of the SQL for the Change
     */
    public static String getSql(AbstractSQLChange change) {
        if (change instanceof SQLFileChange) {
            // Caching defaults to on when the scope holds no value for this key.
            Boolean shouldCache = (Boolean) Scope.getCurrentScope().get(ChecksRunCommandStep.CACHE_CHANGELOG_FILE_CONTENTS.getName(), true);

            Logger log = Scope.getCurrentScope().getLog(AbstractLiquibaseRule.class);
            // The cache is static and shared by every rule instance. Entries are looked up by the
            // change object's equals/hashCode, and nothing in this class ever removes them.
            if (shouldCache && sqlContentsCache.containsKey(change)) {
                log.fine("Cache hit for " + change);
                return sqlContentsCache.get(change);
            }

            String sql = change.getSql();

            if (!shouldCache) {
                log.fine("Cache miss for " + change + " and not caching, because caching is disabled");
            } else {
                log.fine("Cache miss for " + change);
                // ConcurrentHashMap rejects null values, so a null SQL from the change throws here
                // when caching is on.
                sqlContentsCache.put(change, sql);
            }
            return sql;
        } else {
            // Inline SQL changes are always read directly and never cached.
            return change.getSql();
        }
    }

    /**
     * Compares Rules based on two factors.  The primary factor is based on
     * the {@link #getPriority()}'s returned primitive; if it is lesser than the <code>other</code> rule's priority,
     * then this Rule sorts first.  If they have the same priority, then lexicographical comparison on the
     * result of the {@link #getName()}.
     *
     * @param other the object to be compared.
     * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than
     *         the specified Rule.
     */
    @Override
    public int compareTo(com.dradedex.liquibase.ext.rules.api.Rule other) {
        // Lower priority sorts first. Ties fall back to case-sensitive String order of getName, so
        // equal priority and equal name compare as 0.
        if (this.getPriority() < other.getPriority()) {
            return -1;
        } else if (this.getPriority() > other.getPriority()) {
            return 1;
        } else {
            return this.getName().compareTo(other.getName());
        }
    }

    /**
     * Whether this Rule should be "enabled" by default; i.e. if all the {@link RuleParameter}'s have not set explicit
     * default values, then this Rule isn't "enabled".
     *
     * @return <code>true</code> if {@link #hasDefaultParameterValues()}; <code>false</code> otherwise.
     */
    public boolean isEnabledByDefault() {
        // Any parameter whose default is null keeps the rule disabled unless it is configured
        // explicitly.
        return hasDefaultParameterValues();
    }

    /**
     * @return the extension the check comes with
     */
    public Extension getExtension() {
        return Extension.PROVIDED;
    }

    /**
     * @return whether the check needs the changesets not yet deployed (it runs their SQL on the database)
     */
    public boolean requiresPendingChanges() {
        return false;
    }
}
