package com.dradedex.liquibase.ext.rules.core;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;

import java.io.Serializable;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.changelog.ChangeSet;
import liquibase.structure.DatabaseObject;
import liquibase.util.StringUtil;

import org.mvel2.MVEL;

/**
 * A check whose outcome is a boolean expression over the outcomes of other checks, named by short name:
 * {@code &} (and), {@code |} (or), {@code !} (not) and parentheses. A check named in the expression counts as
 * true when it triggered on the changeset (or database object). The engine evaluates the chain with the
 * results of the checks run before it.
 */
public abstract class AbstractChainedChecksRule extends AbstractLiquibaseDynamicForecastRule {

    public static final String TRIGGERED = "FAIL";
    public static final String NOT_TRIGGERED = "PASS";
    public static final String NOT_RUN = "NOT RUN";

    /**
     * Evaluates a logic conditional with the given value for each short name.
     *
     * @throws RuntimeException when the expression is not valid
     */
    public boolean execute(String logic, Map<String, Boolean> variables) {
        String expression = logic.replaceAll("&+", " && ").replaceAll("\\|+", " || ");
        Serializable compiled = MVEL.compileExpression(expression);
        Object result = MVEL.executeExpression(compiled, new LinkedHashMap<String, Object>(variables));
        if (!(result instanceof Boolean)) {
            throw new IllegalArgumentException("The expression '" + logic + "' does not give true or false.");
        }
        return (Boolean) result;
    }

    /**
     * Replaces each chained check named in logic by its own (expanded) logic in parentheses.
     */
    public static String expandChainedChecks(String logic, DynamicRule dynamicRule, CheckSettingsConfig config) {
        return expandChainedChecks(logic, dynamicRule, config, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private static String expandChainedChecks(String logic, DynamicRule dynamicRule, CheckSettingsConfig config, Set<DynamicRule> path) {
        if (logic == null || config == null) {
            return logic;
        }
        path.add(dynamicRule);
        String expanded = logic;
        for (String check : DynamicRule.determineChecksFromConditional(logic)) {
            DynamicRule nested = config.getDynamicRuleByShortName(check);
            if (nested != null && nested.isChained() && !path.contains(nested)) {
                String nestedLogic = (String) nested.getParameterValue(DynamicRuleParameterEnum.LOGIC_CONDITIONAL);
                String replacement = "(" + expandChainedChecks(nestedLogic, nested, config, path) + ")";
                expanded = expanded.replaceAll("\\b" + Pattern.quote(check) + "\\b", Matcher.quoteReplacement(replacement));
            }
        }
        path.remove(dynamicRule);
        return expanded;
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, Map<ChangeSet, LiquibaseQualityCheckResult> result, DynamicRule dr, CheckSettingsConfig settings) {
        RuleIteration iteration = evaluateChain(result.get(changeSet), dr, settings);
        if (iteration.isSuccess()) {
            return putResultSuccessful(changeSet, true, dr);
        }
        addFailureRuleIteration(changeSet, iteration, dr);
        return true;
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, Map<DatabaseObject, LiquibaseQualityCheckResult> result, DynamicRule dr, CheckSettingsConfig settings) {
        RuleIteration iteration = evaluateChain(result.get(databaseObject), dr, settings);
        if (iteration.isSuccess()) {
            return putResultSuccessful(databaseObject, true, dr);
        }
        addFailureRuleIteration(databaseObject, iteration, dr);
        return true;
    }

    /**
     * @return a successful iteration when the chain's logic is false; else a failed one holding each check's
     * outcome and the chain's message
     */
    private RuleIteration evaluateChain(LiquibaseQualityCheckResult checkResults, DynamicRule dr, CheckSettingsConfig settings) {
        String logic = (String) dr.getParameterValue(DynamicRuleParameterEnum.LOGIC_CONDITIONAL);
        String expanded = expandChainedChecks(logic, dr, settings);
        List<String> checks = DynamicRule.determineChecksFromConditional(expanded);

        Map<String, Boolean> variables = new LinkedHashMap<>();
        Map<String, String> checkRuleResults = new LinkedHashMap<>();
        boolean validChain = true;
        for (String check : checks) {
            AbstractConfigurableRule configured = settings == null ? null : settings.getRuleByShortName(check);
            boolean ran = configured != null && configured.isEnabled();
            boolean triggered = checkResults != null && checkResults.getRuleResults().stream()
                    .anyMatch(r -> check.equalsIgnoreCase(r.getRuleShortName(false)) && !r.hasRuleSucceeded());
            variables.put(check, triggered);
            checkRuleResults.put(check, ran ? (triggered ? TRIGGERED : NOT_TRIGGERED) : NOT_RUN);
            validChain &= ran;
        }

        if (!execute(expanded, variables)) {
            return new RuleIteration(true);
        }
        String message = String.valueOf((Object) dr.getParameterValue(DynamicRuleParameterEnum.MESSAGE))
                .replace("<chained checks shortname>", dr.getShortName())
                .replace("<logic conditional>", logic)
                .replace("<checknames>", StringUtil.join(checks, ", "));
        return new RuleIteration(false, false, checkRuleResults, validChain, message);
    }
}
