/*
 * Pairs a rule with the configured instance it ran or was skipped with; the engine records these,
 * and getExecutedRules filters them by the instance's settings file.
 */
package com.dradedex.liquibase.ext.rules.core;

import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.rules.api.Rule;

import lombok.Getter;

public class RuleCombination {
    @Getter
    public final Rule rule;

    @Getter
    public final AbstractConfigurableRule configurableRule;

    public RuleCombination(Rule rule, AbstractConfigurableRule configurableRule) {

        this.rule = rule;
        this.configurableRule = configurableRule;
    }
}
