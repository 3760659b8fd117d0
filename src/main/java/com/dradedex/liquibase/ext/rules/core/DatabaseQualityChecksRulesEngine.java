package com.dradedex.liquibase.ext.rules.core;

import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.rules.api.Facts;
import com.dradedex.liquibase.ext.rules.api.Rule;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;

import java.util.List;
import java.util.Map;

import liquibase.structure.DatabaseObject;

public class DatabaseQualityChecksRulesEngine extends QualityChecksRulesEngine<DatabaseObject> {

    /**
     * @param rules The configured rules that our RulesEngine will be executing
     */
    public DatabaseQualityChecksRulesEngine(List<AbstractConfigurableRule> rules) {
        super(rules);
    }

    /**
     * Returns the results of the {@link DatabaseObject}-level Rule execution.
     *
     * @return {@link Rule#getDatabaseResults()}
     */
    @Override
    public Map<DatabaseObject, LiquibaseRuleResult> getRuleResults(Rule rule) {
        // This returns the rule's own live map, not a copy, so changes through it affect the
        // rule's stored results.
        return rule.getDatabaseResults();
    }

    /**
     * Performs scope-level checks for {@link DatabaseObject}'s.
     *
     * @param rule The Rule to be evaluated on the {@link DatabaseObject}.
     * @param facts The Facts model.
     * @return The superclass check ANDed with the result of whether or not the Rule's
     *         {@link Rule#getScope()} contains {@link ScopeEnum#DATABASE}.
     */
    @Override
    public boolean shouldBeEvaluated(final Rule rule, final Facts facts) {
        // The superclass check runs first, even for rules lacking DATABASE scope; the scope test
        // is reached only when that check passes.
        return super.shouldBeEvaluated(rule, facts) && rule.getScope().contains(getScope());
    }

    /**
     * Returns {@link ScopeEnum#DATABASE}.
     *
     * @return {@link ScopeEnum#DATABASE}
     */
    @Override
    public ScopeEnum getScope() {
        return ScopeEnum.DATABASE;
    }
}
