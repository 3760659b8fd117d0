package com.dradedex.liquibase.ext.checks.basic;

import com.dradedex.liquibase.ext.checks.config.model.BasicRule;
import com.dradedex.liquibase.ext.checks.config.model.MatcherContext;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseBasicForecastRule;
import com.dradedex.liquibase.ext.rules.core.RuleIteration;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.structure.DatabaseObject;
import liquibase.util.StringUtil;

/**
 * This class is used as a base class for a set of very similar rules.
 * The semantics are pretty simple:
 * For any SQL change, the SQL is checked against a set of regular expressions
 * defined in {@link #getReservedPhrase()}.
 * Those checks are also done, if the changeSet is rolled back.
 * Additionally to the pure SQL text check, there is support for other changeTypes, which don't imply some
 * sort of SQL, see {@link #getOtherCompatibleChangeTypes()}.
 */
public abstract class AbstractNotAllowedToContainRule extends AbstractLiquibaseBasicForecastRule {

    public abstract List<Pattern> getReservedPhrase();
    public abstract String getFailureMessage();

    public List<Class<? extends Change>> getOtherCompatibleChangeTypes() {
        return Collections.emptyList();
    }

    /**
     * Changes are walked in order, and the first match ends evaluation with a single failure. An
     * SQL change that passes the text check still goes through the compatible-type loop. Unless
     * its type is listed there, it is also recorded as not applicable.
     */
    private boolean doEvaluate(ChangeSet changeSet, List<Change> changes, boolean isRollback, BasicRule basicRule) {
        for(Change change : changes) {
            if (change instanceof AbstractSQLChange) {
                // do String based regex matching
                MatcherContext matcherContext = doCheck((AbstractSQLChange) change);
                if (matcherContext.matchResult) {
                    // a "forbidden" phrase was detected, stop evaluation.
                    addFailureRuleIteration(changeSet, change, getFailureMessage(), basicRule, isRollback, matcherContext);
                    return returnAtEndOfRule(changeSet, basicRule, isRollback);
                }
            }
            // check other change types
            boolean applicable = false;
            // A null list is treated like an empty one.
            if (getOtherCompatibleChangeTypes() != null) {
                for(Class<?> otherCompatibleChangeType : getOtherCompatibleChangeTypes()) {
                    // isAssignableFrom makes subclasses of a listed type count as well.
                    if (otherCompatibleChangeType.isAssignableFrom(change.getClass())) {
                        // object type is applicable
                        applicable = true;
                        MatcherContext matcherContext = doCheck(change);
                        if (matcherContext.matchResult) {
                            // a "forbidden" change was applied. Stop evaluation.
                            addFailureRuleIteration(changeSet, getFailureMessage(), basicRule, isRollback);
                            return returnAtEndOfRule(changeSet, basicRule, isRollback);
                        }
                    }
                }
            }
            if (! applicable) {
                // record that this change type is not covered by the rule
                addNonApplicableRuleIteration(changeSet,
                        String.format("Changeset '%s' not applicable for rule '%s'", changeSet.toString(),
                                basicRule.getShortName()),
                        RuleIteration.FailureReason.OBJECT_TYPE_NOT_APPLICABLE, basicRule);
            }
        }
        return returnAtEndOfRule(changeSet, basicRule, isRollback);
    }

    /**
     * Final, so subclasses can change only what is matched, not how forward evaluation runs.
     * Rollback evaluation stays overridable.
     */
    @Override
    public final boolean internalEvaluate(ChangeSet changeSet, BasicRule basicRule) {
        return doEvaluate(changeSet, changeSet.getChanges(), false, basicRule);
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, BasicRule basicRule) {
        // This method should never be called, as we always evaluate change sets, which in turn evaluate all changes.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> changes, BasicRule basicRule) {
        return doEvaluate(changeSet, changes, true, basicRule);
    }

    /**
     * This method is for allowing an additional check outside String-based analysis.
     * @param change The change to examine.
     * @return Result of the check.
     */
    public MatcherContext doCheck(Change change) {
        return new MatcherContext();
    }

    /**
     * Chosen over doCheck(Change) only when the argument's static type is AbstractSQLChange, which
     * is why doEvaluate casts before calling.
     */
    public MatcherContext doCheck(AbstractSQLChange change) {
        MatcherContext matcherContext = new MatcherContext();
        String sql = getSql(change);

        if (StringUtil.isEmpty(sql)) {
            matcherContext.matchResult = false;
            return matcherContext;
        }

        // Comments are stripped and the text is lowercased before matching, so patterns must be
        // written in lower case and never match text inside comments.
        sql = StringUtil.stripComments(sql, change.getChangeSet()).toLowerCase();
        // scan for occurrences of "forbidden" phrases
        for(Pattern reservedPhrase : getReservedPhrase()) {
            // A match counts only at the start of the text or after whitespace or an undefined
            // character. With a pattern "drop", "drop table t" matches at index 0, but in
            // "backdrop" the preceding 'k' rejects it.
            char ch = 0;
            Matcher matcher = reservedPhrase.matcher(sql);
            while (matcher.find()) {
                final int reservedPhraseIndex = matcher.start();
                if (reservedPhraseIndex != 0) {
                    ch = sql.charAt(reservedPhraseIndex - 1);
                }
                if ((reservedPhraseIndex == 0 || !Character.isDefined(ch) || Character.isWhitespace(ch))) {
                    matcherContext.matchResult = true;
                    matcherContext.start = matcher.start();
                    matcherContext.end = matcher.end();
                    matcherContext.sqlText = sql;
                    return matcherContext;
                }
            }
        }
        matcherContext.matchResult = false;
        return matcherContext;
    }

}
