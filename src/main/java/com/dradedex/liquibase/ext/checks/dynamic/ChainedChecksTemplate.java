/*
 * Validates and describes a chained-checks rule whose own changeset and database-object
 * evaluations both return true unconditionally. It exposes two parameters: a logic conditional,
 * checked by validateLogicConditional when a value is supplied, and a message defaulting to
 * MESSAGE_TEMPLATE. Validation reads the CheckSettingsConfig from the current Liquibase Scope,
 * extracts the check names named in the expression, and rejects names the config does not know. It
 * also rejects checks with non-overlapping scopes, and finally runs the expression once with every
 * check set to true.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.command.checks.AbstractChecksCommandStep;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractChainedChecksRule;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.structure.DatabaseObject;
import liquibase.util.StringUtil;

public class ChainedChecksTemplate extends AbstractChainedChecksRule {

    /**
     * Default for the MESSAGE parameter; the angle-bracketed placeholders are kept literally in
     * this text.
     */
    private static final String MESSAGE_TEMPLATE = "The conditions in '<chained checks shortname>' " +
            "were met for '<logic conditional>'.  The chained checks include <checknames>.";

    @Override
    public List<ScopeEnum> getScope() {
        return Arrays.asList(ScopeEnum.CHANGELOG, ScopeEnum.DATABASE);
    }

    @Override
    public List<String> getTags() {
        return Collections.emptyList();
    }

    @Override
    public String getMinLiquibaseVersion() {
        return null;
    }

    @Override
    public String getMaxLiquibaseVersion() {
        return null;
    }

    @Override
    public String getDescription() {
        return "This check triggers when the logic conditional evaluates to true";
    }

    @Override
    public String getShortName() {
        return "ChainedChecksTemplate";
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, DynamicRule rule) {
        return true;
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule dynamicRule) {
        return true;
    }

    @Override
    public int getPriority() {
        return 515;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        // Only LOGIC_CONDITIONAL carries a validator; MESSAGE has none but falls back to
        // MESSAGE_TEMPLATE.
        return Arrays.asList(
                new RuleParameter<>(DynamicRuleParameterEnum.LOGIC_CONDITIONAL, ChainedChecksTemplate::validateLogicConditional, null, null, false),
                new RuleParameter<>(DynamicRuleParameterEnum.MESSAGE, null, null, MESSAGE_TEMPLATE, false)
        );
    }

    /**
     * Returns true to accept the expression and false to reject it, after sending the user a
     * message explaining why.
     */
    private static Boolean validateLogicConditional(String input, List<DynamicRuleParameter> newParameterValues) {

        //
        // get a current checkSettingsConfig if one is available
        //
        final CheckSettingsConfig csc = Scope.getCurrentScope().get("checkSettingsConfig", CheckSettingsConfig.class);
        // Without a config in scope there is nothing to look names up in, so the expression is
        // accepted after a warning.
        if (csc == null) {
            Scope.getCurrentScope().getLog(ChainedChecksTemplate.class).warning("Unable to obtain CheckSettingsConfig for validation");
            return true;
        }

        final List<String> missing = new ArrayList<>();
        final List<String> checks = DynamicRule.determineChecksFromConditional(input);
        final Map<String, List<ScopeEnum>> scopesMap = new HashMap<>();
        checks.forEach(c -> {
            // A name counts as missing only when the config has no rule for it; known names have
            // their rule's scopes recorded.
            if (csc.getRuleByShortName(c) == null) {
                missing.add(c);
            }
            else {
                try {
                    AbstractLiquibaseRule r = AbstractChecksCommandStep.findRuleByShortName(c);
                    final List<ScopeEnum> scopes = r.getScope();
                    scopesMap.put(c, scopes);
                }
                catch(Exception ex) {
                    // checks whose rule cannot be resolved are left out of the scope comparison
                }
            }
        });

        // Missing names are reported in one message, singular or plural, and stop validation
        // before the scope comparison.
        if (!missing.isEmpty()) {
            if (missing.size() == 1) {
                Scope.getCurrentScope().getUI().sendMessage(String.format("Check '%s' does not exist", missing.get(0)));
            }
            else {
                Scope.getCurrentScope().getUI().sendMessage(String.format("Checks '%s' do not exist", StringUtil.join(missing, ",")));
            }
            return false;
        }

        // Each check's scopes are compared only with the first non-empty list the HashMap
        // iteration yields, which has no fixed order; anyMatch stays false once set. For example,
        // CHANGELOG against DATABASE shares nothing and rejects. CHANGELOG+DATABASE, then
        // CHANGELOG, then DATABASE passes, because each later list overlaps the first.
        final AtomicReference<Boolean> anyMatch = new AtomicReference<>(true);
        final AtomicReference<List<ScopeEnum>> firstScopes = new AtomicReference<>(new ArrayList<>());
        scopesMap.forEach((k, v) -> {
            if (firstScopes.get().isEmpty()) {
                firstScopes.set(v);
            }
            else if (Boolean.TRUE.equals(anyMatch.get())) {
                anyMatch.set(firstScopes.get().stream().anyMatch(v::contains));
            }
        });

        if (Boolean.FALSE.equals(anyMatch.get())) {
            Scope.getCurrentScope().getUI().sendMessage(String.format("The expression '%s' contains checks with mixed scope, which may give you unexpected results.", input));
            return false;
        }

        // Every check is bound to true and the expression is executed; its result is discarded, so
        // this step only runs the expression before acceptance.
        final Map<String, Boolean> variables = new HashMap<>();

        // set all the checks to true
        checks.forEach(c -> variables.put(c, Boolean.TRUE));

        // execute the boolean logic conditional expression
        new ChainedChecksTemplate().execute(input, variables);

        return true;
    }
}
