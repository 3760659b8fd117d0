/*
 * Runs configured quality checks. For each rule, in the order the Rules collection yields them, it
 * finds the enabled configured instances matching the rule by id (dynamic instances may also match
 * by parent id), puts each instance into the facts, then evaluates and executes the rule once per
 * instance. After each evaluation the subclass's getRuleResults maps the rule's output to keys of
 * type T, which are merged into the shared results map. Inherited listeners are notified around
 * the run and each evaluation, and any of them can veto an evaluation. Nothing in this class
 * clears the collected lists and maps between calls.
 */
package com.dradedex.liquibase.ext.rules.core;

import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.rules.api.Fact;
import com.dradedex.liquibase.ext.rules.api.FactEnum;
import com.dradedex.liquibase.ext.rules.api.Facts;
import com.dradedex.liquibase.ext.rules.api.Rule;
import com.dradedex.liquibase.ext.rules.api.Rules;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.license.pro.LicenseTier;
import liquibase.logging.Logger;

import lombok.Getter;

public abstract class QualityChecksRulesEngine<T> extends AbstractRulesEngine {
    /**
     * Every configured rule instance, enabled or not; getApplicableInstances filters it for each
     * executing rule.
     */
    private final List<AbstractConfigurableRule> rules;

    @Getter
    private final List<RuleCombination> executedRules = new ArrayList<>();

    @Getter
    private final List<RuleCombination> skippedRules = new ArrayList<>();

    @Getter
    protected final Map<AbstractConfigurableRule, List<AbstractConfigurableRule>> skippedBecauseOfScopeAll = new HashMap<>();

    @Getter
    final Map<T, List<LiquibaseRuleResult>> results = new LinkedHashMap<>();

    public QualityChecksRulesEngine(List<AbstractConfigurableRule> rules) {
        this.rules = rules;
    }

    /**
     * Fire all rules in the specified rule set.
     *
     * @param rules rule set to fire
     * @param facts known facts before evaluating the rules
     */
    @Override
    public void fire(Rules rules, Facts facts) {
        Objects.requireNonNull(rules, "Rules must not be null");
        Objects.requireNonNull(facts, "Facts must not be null");
        triggerListenersBeforeRules(rules, facts);
        doFire(rules, facts);
        triggerListenersAfterRules(rules, facts);
    }

    /**
     * With no rules it only logs a warning and returns, while fire still notifies the before-rules
     * and after-rules listeners.
     */
    void doFire(Rules rules, Facts facts) {
        Logger LOGGER = Scope.getCurrentScope().getLog(getClass());

        if (rules.isEmpty()) {
            LOGGER.warning("No rules registered! Nothing to apply");
            return;
        }
        logEngineParameters();
        log(rules);
        log(facts);
        LOGGER.fine("Rules evaluation started");
        for (Rule rule : rules) {
            String name = rule.getName();
            int priority = rule.getPriority();
            // This break ends the whole run, so no later rule in the iteration order is examined,
            // whatever its priority.
            if (priority > parameters.getPriorityThreshold()) {
                LOGGER.fine("Rule priority threshold (" + parameters.getPriorityThreshold()
                        + ") exceeded at rule '" + name + "' with priority=" + priority + ", next rule will be skipped");
                break;
            }

            List<AbstractConfigurableRule> applicableInstances = getApplicableInstances(rule.getId());
            // A null tier means no license requirement and the rule runs. Otherwise
            // computeSkippedRules may record every applicable instance as skipped and move on to
            // the next rule.
            LicenseTier requiredLicense = rule.getRequiredLicense(getScope());

            // don't evaluate the rule if needed
            if (computeSkippedRules(rule, applicableInstances, requiredLicense)) continue;
            if (applicableInstances == null) continue;
            for (AbstractConfigurableRule ruleConfiguration : applicableInstances) {
                // Gives the rule and the listeners the current instance's configuration under
                // INSTANCE_SETTINGS before the veto check and evaluation.
                facts.add(new Fact<>(FactEnum.INSTANCE_SETTINGS.toString(), ruleConfiguration));
                // Clears results the rule still holds from the previous instance, so
                // processRuleResults does not merge them a second time.
                resetRuleInstance(rule);
                if (!shouldBeEvaluated(rule, facts)) {
                    LOGGER.fine("Rule '" + name + "' has been skipped before being evaluated");
                    // Results are still collected when a listener vetoes evaluation, and
                    // resetRuleInstance has already run for this instance.
                    processRuleResults(rule);
                    continue;
                }

                // Clears again right before evaluate, so only what evaluate records is merged by
                // processRuleResults.
                resetRuleInstance(rule);
                boolean evaluationResult = false;
                try {
                    evaluationResult = rule.evaluate(facts);
                    // Recorded only when evaluate returns normally; an evaluation that throws adds
                    // no executed pair and merges no results.
                    executedRules.add(new RuleCombination(rule, ruleConfiguration));
                    processRuleResults(rule);
                    // reset rule caches between evaluations
                    rule.resetRuleCaches();
                } catch (RuntimeException exception) {
                    LOGGER.severe("Rule '" + name + "' evaluated with error", exception);
                    Scope.getCurrentScope().getUI().sendErrorMessage("Rule '" + name + "' evaluated with error",
                            exception);
                    // evaluationResult stays false here. Unless the loop breaks below, the
                    // instance also takes the not-triggered branch, where listeners get
                    // afterEvaluate with false.
                    triggerListenersOnEvaluationError(rule, facts, exception);
                    // give the option to either skip next rules on evaluation error or continue by considering the
                    // evaluation error as false
                    if (parameters.isSkipOnFirstNonTriggeredRule()) {
                        LOGGER.fine("Next rule will be skipped since parameter skipOnFirstNonTriggeredRule is set");
                        // Like every break inside the instance loop, this ends only the loop over
                        // this rule's instances; the outer loop continues with the next rule.
                        break;
                    }
                }

                if (evaluationResult) {
                    LOGGER.fine("Rule '" + name + "' triggered");
                    triggerListenersAfterEvaluate(rule, facts, true);
                    try {
                        triggerListenersBeforeExecute(rule, facts);
                        rule.execute(facts);
                        LOGGER.fine("Rule '" + name + "' performed successfully");
                        triggerListenersOnSuccess(rule, facts);

                        if (parameters.isSkipOnFirstAppliedRule()) {
                            LOGGER.fine("Next rule will be skipped since parameter skipOnFirstAppliedRule is set");
                            break;
                        }
                    } catch (Exception exception) {
                        LOGGER.severe("Rule '" + name + "' performed with error", exception);
                        triggerListenersOnFailure(rule, exception, facts);
                        if (parameters.isSkipOnFirstFailedRule()) {
                            LOGGER.fine("Next rule will be skipped since parameter skipOnFirstFailedRule is set");
                            break;
                        }
                    }
                } else {
                    LOGGER.fine("Rule '" + name + "' has been evaluated to false, it has not been executed");
                    triggerListenersAfterEvaluate(rule, facts, false);
                    if (parameters.isSkipOnFirstNonTriggeredRule()) {
                        LOGGER.fine("Next rule will be skipped since parameter skipOnFirstNonTriggeredRule is set");
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only AbstractLiquibaseRule instances are cleared; other rules keep their result and
     * database-result collections between instances.
     */
    private void resetRuleInstance(Rule rule) {
        if (rule instanceof AbstractLiquibaseRule) {
            rule.getResults().clear();
            rule.getDatabaseResults().clear();
        }
    }

    /**
     * Returns true only when a license tier is required, that tier is not valid, and the rule's
     * scope includes this engine's scope; before returning, it records a skipped pair for every
     * applicable instance. A rule scoped elsewhere runs even without a valid license.
     */
    private boolean computeSkippedRules(Rule rule, List<AbstractConfigurableRule> applicableInstances, LicenseTier requiredLicense) {
        if (requiredLicense != null && !requiredLicense.isValid() && rule.getScope().contains(getScope())) {
            for (AbstractConfigurableRule applicableInstance : applicableInstances) {
                skippedRules.add(new RuleCombination(rule, applicableInstance));
            }
            return true;
        }
        return false;
    }

    /**
     * Merges the rule's per-key results. For example, one rule reporting {cs1: r1} and then
     * another reporting {cs1: r2, cs2: r3} leave cs1 -> [r1, r2] and cs2 -> [r3].
     */
    private void processRuleResults(Rule rule) {
        Map<T, LiquibaseRuleResult> ruleResult = getRuleResults(rule);
        for (Map.Entry<T, LiquibaseRuleResult> changeSetLiquibaseRuleResultEntry : ruleResult.entrySet()) {
            if (results.containsKey(changeSetLiquibaseRuleResultEntry.getKey())) {
                results.get(changeSetLiquibaseRuleResultEntry.getKey()).add(changeSetLiquibaseRuleResultEntry.getValue());
            } else {
                // The singleton list is copied into an ArrayList so later merges for the same key
                // can append to it.
                results.put(changeSetLiquibaseRuleResultEntry.getKey(), new ArrayList<LiquibaseRuleResult>(Collections.singletonList(changeSetLiquibaseRuleResultEntry.getValue())));
            }
        }
    }

    public abstract Map<T, LiquibaseRuleResult> getRuleResults(Rule rule);

    /**
     * Only a chained DynamicRule taken from the INSTANCE_SETTINGS fact can report skipped checks.
     * It returns true, and records them in skippedBecauseOfScopeAll, when any member of its chain
     * appears in the SKIPPED_BECAUSE_OF_SCOPE fact.
     */
    public boolean hasSkippedChecksForChain(Facts facts) {
        List<AbstractConfigurableRule> skippedBecauseOfScope = new FactsAccessor<List<AbstractConfigurableRule>>().getFact(FactEnum.SKIPPED_BECAUSE_OF_SCOPE.toString(), facts);
        AbstractConfigurableRule configurableRule = new FactsAccessor<AbstractConfigurableRule>().getFact(FactEnum.INSTANCE_SETTINGS.toString(),facts);
        if (configurableRule instanceof DynamicRule && ((DynamicRule) configurableRule).isChained()) {
            List<AbstractConfigurableRule> skippedChecks = findSkippedChecksForChain(configurableRule, skippedBecauseOfScope);
            if (!skippedChecks.isEmpty()) {
                skippedBecauseOfScopeAll.put(configurableRule, skippedChecks);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Relies on the caller having checked for DynamicRule before the cast. Skipped rules are
     * matched by exact short-name equality against the chain's listed checks. A null or empty
     * skipped list yields an empty list without consulting the chain.
     */
    private List<AbstractConfigurableRule> findSkippedChecksForChain(AbstractConfigurableRule rule, List<AbstractConfigurableRule> skippedBecauseOfScope) {
        if (skippedBecauseOfScope != null && !skippedBecauseOfScope.isEmpty()) {
            DynamicRule dr = (DynamicRule) rule;
            List<String> checks = dr.listChecksInChain();
            return skippedBecauseOfScope.stream().filter(skipped -> checks.stream().anyMatch(check -> skipped.getShortName().equals(check))).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    public abstract ScopeEnum getScope();

    /**
     * Returns a new list, in the order of the configured rules and empty rather than null when
     * nothing matches.
     */
    public List<AbstractConfigurableRule> getApplicableInstances(UUID executingRuleId) {
        return rules.stream().filter(r -> ruleMatches(r, executingRuleId)).collect(Collectors.toList());
    }

    /**
     * A dynamic instance matches on its own id or on its parent rule id, so an instance with
     * parent id X runs whenever the rule with id X fires. Disabled instances never match.
     */
    private boolean ruleMatches(AbstractConfigurableRule rule, UUID executingRuleId) {
        boolean idEquals;
        if (rule instanceof DynamicRule) {
            idEquals = (executingRuleId.equals(rule.getId())) || (((DynamicRule) rule).getParentRuleId() != null && ((DynamicRule) rule).getParentRuleId().equals(executingRuleId));
        } else {
            idEquals = executingRuleId.equals(rule.getId());
        }
        return rule.isEnabled() && idEquals;
    }

    private void logEngineParameters() {
        Logger LOGGER = Scope.getCurrentScope().getLog(getClass());
        LOGGER.fine(parameters.toString());
    }

    private void log(Rules rules) {
        Logger LOGGER = Scope.getCurrentScope().getLog(getClass());

        LOGGER.fine("Registered rules:");
        for (Rule rule : rules) {
            LOGGER.fine(
                "Rule { name = '"
                    + rule.getName()
                    + "', description = '"
                    + rule.getDescription()
                    + "', priority = '"
                    + rule.getPriority()
                    + "'}");
        }
    }

    private void log(Facts facts) {
        Logger LOGGER = Scope.getCurrentScope().getLog(getClass());

        LOGGER.fine("Known facts:");
        for (Fact<?> fact : facts) {
            LOGGER.fine(fact.toString());
        }
    }

    @Override
    public Map<Rule, Boolean> check(Rules rules, Facts facts) {
        Objects.requireNonNull(rules, "Rules must not be null");
        Objects.requireNonNull(facts, "Facts must not be null");
        triggerListenersBeforeRules(rules, facts);
        Map<Rule, Boolean> result = doCheck(rules, facts);
        triggerListenersAfterRules(rules, facts);
        return result;
    }

    private Map<Rule, Boolean> doCheck(Rules rules, Facts facts) {
        Logger LOGGER = Scope.getCurrentScope().getLog(getClass());

        LOGGER.fine("Checking rules");
        Map<Rule, Boolean> result = new HashMap<>();
        for (Rule rule : rules) {
            if (shouldBeEvaluated(rule, facts)) {
                result.put(rule, rule.evaluate(facts));
            }
        }
        return result;
    }

    private void triggerListenersOnFailure(Rule rule, Exception exception, Facts facts) {
        ruleListeners.forEach(ruleListener -> ruleListener.onFailure(rule, facts, exception));
    }

    private void triggerListenersOnSuccess(Rule rule, Facts facts) {
        ruleListeners.forEach(ruleListener -> ruleListener.onSuccess(rule, facts));
    }

    private void triggerListenersBeforeExecute(Rule rule, Facts facts) {
        ruleListeners.forEach(ruleListener -> ruleListener.beforeExecute(rule, facts));
    }

    /**
     * allMatch stops at the first listener that returns false, so later listeners are not asked.
     * With no listeners, evaluation proceeds.
     */
    private boolean triggerListenersBeforeEvaluate(Rule rule, Facts facts) {
        return ruleListeners.stream().allMatch(ruleListener -> ruleListener.beforeEvaluate(rule, facts));
    }

    private void triggerListenersAfterEvaluate(Rule rule, Facts facts, boolean evaluationResult) {
        ruleListeners.forEach(ruleListener -> ruleListener.afterEvaluate(rule, facts, evaluationResult));
    }

    private void triggerListenersOnEvaluationError(Rule rule, Facts facts, Exception exception) {
        ruleListeners.forEach(ruleListener -> ruleListener.onEvaluationError(rule, facts, exception));
    }

    private void triggerListenersBeforeRules(Rules rule, Facts facts) {
        rulesEngineListeners.forEach(rulesEngineListener -> rulesEngineListener.beforeEvaluate(rule, facts));
    }

    private void triggerListenersAfterRules(Rules rule, Facts facts) {
        rulesEngineListeners.forEach(rulesEngineListener -> rulesEngineListener.afterExecute(rule, facts));
    }

    /**
     * Both doFire and doCheck ask listeners for a veto through this public method, so an override
     * changes both paths.
     */
    public boolean shouldBeEvaluated(Rule rule, Facts facts) {
        return triggerListenersBeforeEvaluate(rule, facts);
    }
}
