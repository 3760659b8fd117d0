package com.dradedex.liquibase.ext.rules.api;

/**
 * Listens to rule evaluation events.
 *
 */
public interface RuleListener {

    /**
     * Triggered before evaluating the condition of the rule.
     * Listeners can prevent rule evaluation returning false.
     *
     * @param rule The rule to be evaluated.
     * @param facts Known facts.
     * @return true if the rule should be evaluated, false if the rule should be skipped.
     */
    default boolean beforeEvaluate(Rule rule, Facts facts) {
        // This returns true by default, so a listener that overrides only other hooks never stops
        // a rule from being evaluated. All other hooks default to doing nothing. A listener that
        // returns false here causes the rule to be skipped. Overriding a hook only observes the
        // event and cannot veto it.
        return true;
    }

    /**
     * Triggered after evaluating the condition of the rule.
     *
     * @param rule The evaluated rule.
     * @param facts Known facts.
     * @param evaluationResult the result of the conditions evaluation.
     */
    default void afterEvaluate(Rule rule, Facts facts, boolean evaluationResult) {
    }

    /**
     * Triggered when an unexpected error happens during rule evaluation.
     *
     * @param rule The evaluated rule.
     * @param facts Known facts.
     * @param exception The error that occurred during the evaluation.
     */
    default void onEvaluationError(Rule rule, Facts facts, Exception exception) {
    }

    /**
     * Triggered before executing the action of the rule once the conditions hold true.
     *
     * @param rule The rule being executed.
     * @param facts Known facts.
     */
    default void beforeExecute(Rule rule, Facts facts) {
    }

    /**
     * Triggered at the end of the action executing successfully.
     *
     * @param rule The executed rule.
     * @param facts Known facts.
     */
    default void onSuccess(Rule rule, Facts facts) {
    }

    /**
     * Triggered when the action of the rule fails.
     *
     * @param rule The executed rule.
     * @param facts Known facts.
     * @param exception The error that occurred during the execution.
     */
    default void onFailure(Rule rule, Facts facts, Exception exception) {
    }

}
