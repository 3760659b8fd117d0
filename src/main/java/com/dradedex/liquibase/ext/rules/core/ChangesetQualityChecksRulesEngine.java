package com.dradedex.liquibase.ext.rules.core;

import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.rules.api.Facts;
import com.dradedex.liquibase.ext.rules.api.Rule;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;

import java.util.List;
import java.util.Map;

import liquibase.changelog.ChangeSet;

public class ChangesetQualityChecksRulesEngine extends QualityChecksRulesEngine<ChangeSet> {

    /**
     * @param rules The configured rules that our RulesEngine will be executing
     */
    public ChangesetQualityChecksRulesEngine(List<AbstractConfigurableRule> rules) {
        super(rules);
    }

    /**
     * Returns the results of the {@link ChangeSet}-level Rule execution.
     *
     * @return {@link Rule#getResults()}
     */
    @Override
    public Map<ChangeSet, LiquibaseRuleResult> getRuleResults(final Rule rule) {
        // This returns the rule's own live map, not a copy, so changes through it affect the
        // rule's stored results.
        return rule.getResults();
    }

    /**
     * Performs scope-level checks for {@link ChangeSet}'s.
     *
     * @param rule The Rule to be evaluated on the {@link ChangeSet}.
     * @param facts The Facts model.
     * @return <code>false</code> if the Rule's {@link Rule#getScope()} does not contain {@link ScopeEnum#CHANGELOG};
     *         otherwise the result of the superclass check.
     */
    @Override
    public boolean shouldBeEvaluated(final Rule rule, final Facts facts) {
        // The scope is checked before delegating, so the superclass check never runs for rules
        // without CHANGELOG scope; the database engine uses the opposite order.
        if (rule.getScope().contains(getScope())) {
            return super.shouldBeEvaluated(rule, facts);
        }
        return false;
    }

    /**
     * Returns {@link ScopeEnum#CHANGELOG}.
     *
     * @return {@link ScopeEnum#CHANGELOG}
     */
    @Override
    public ScopeEnum getScope() {
        return ScopeEnum.CHANGELOG;
    }
}
