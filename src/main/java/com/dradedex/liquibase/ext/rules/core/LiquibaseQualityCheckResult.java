/*
 * Collects the outcome of a quality-check run: per-rule results, the configured rules, rules
 * skipped because their SQL could not be parsed, the rule/configuration pairs that ran, and
 * changelog-file-type failures. The constructor stores the given lists without copying them.
 * addResults and addExecutedRules append to the stored lists, so those two must be mutable, and
 * the caller's lists change with them. Most getters return unmodifiable views, and these views
 * still show later appends.
 */
package com.dradedex.liquibase.ext.rules.core;

import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class LiquibaseQualityCheckResult {
    private final List<LiquibaseRuleResult> ruleResults;
    private final List<AbstractConfigurableRule> configurableRules;
    private final List<String> ruleNamesSkippedDueToUnparseableSql;
    private final List<RuleCombination> executedRules;
    private final List<LiquibaseRuleResult> invalidChangelogFileTypeFailures;
    private final List<LiquibaseRuleResult> rulesSkippedDueToUnparseableSql;

    public LiquibaseQualityCheckResult(
            List<LiquibaseRuleResult> ruleResults,
            List<AbstractConfigurableRule> configurableRules,
            List<LiquibaseRuleResult> rulesSkippedDueToUnparseableSql,
            List<String> ruleNamesSkippedDueToUnparseableSql,
            @Nullable List<RuleCombination> executedRules,
            @Nullable List<LiquibaseRuleResult> invalidChangelogFileTypeFailures
    ) {
        this.ruleResults = ruleResults;
        this.configurableRules = configurableRules;
        this.rulesSkippedDueToUnparseableSql = rulesSkippedDueToUnparseableSql;
        this.ruleNamesSkippedDueToUnparseableSql = ruleNamesSkippedDueToUnparseableSql;
        // A null executed-rule list becomes an empty ArrayList, so addExecutedRules and both
        // getExecutedRules overloads can rely on a non-null list they can append to; the
        // changelog-file-type failures get the same treatment.
        this.executedRules = executedRules == null ? new ArrayList<>() : executedRules;
        this.invalidChangelogFileTypeFailures = invalidChangelogFileTypeFailures == null ? new ArrayList<>() : invalidChangelogFileTypeFailures;
    }

    public List<LiquibaseRuleResult> getRuleResults() {
        return Collections.unmodifiableList(ruleResults);
    }

    public void addResults(List<LiquibaseRuleResult> results) {
        // A null argument is ignored rather than failing, so callers may pass a list that was
        // never built.
        if (null != results) {
            ruleResults.addAll(results);
        }
    }

    public void addExecutedRules(List<RuleCombination> executedRulesToAdd) {
        executedRules.addAll(executedRulesToAdd);
    }

    /**
     * Unlike most getters here, returns the stored list itself, so changes made through it alter
     * this result.
     */
    public List<LiquibaseRuleResult> getRulesSkippedDueToUnparseableSql() {
        return rulesSkippedDueToUnparseableSql;
    }

    public List<String> getRuleNamesSkippedDueToUnparseableSql() {
        return Collections.unmodifiableList(ruleNamesSkippedDueToUnparseableSql);
    }

    public List<AbstractConfigurableRule> getConfigurableRules() {
        return configurableRules;
    }

    public List<RuleCombination> getExecutedRules() {
        return Collections.unmodifiableList(executedRules);
    }

    /**
     * Keeps, in execution order, only the pairs whose configured rule reports a match for the
     * given settings file name. The result is a fresh unmodifiable list, empty when nothing
     * matches.
     */
    public List<RuleCombination> getExecutedRules(String checkSettingsConfigFilename) {
        List<RuleCombination> filteredRules = new ArrayList<>();
        for (RuleCombination executedRule : executedRules) {
            AbstractConfigurableRule configurableRule = executedRule.getConfigurableRule();
            if (configurableRule.checkSettingsConfigFilenameMatches(checkSettingsConfigFilename)) {
                filteredRules.add(executedRule);
            }
        }
        return Collections.unmodifiableList(filteredRules);
    }

    public List<LiquibaseRuleResult> getInvalidChangesetFileTypeFailures() {
        return this.invalidChangelogFileTypeFailures;
    }
}
