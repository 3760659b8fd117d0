/*
 * Holds what concrete rules engines share: a parameters object and two listener lists, with fire
 * and check left to subclasses. The lists are protected and mutable, and no code here iterates
 * them.
 */
package com.dradedex.liquibase.ext.rules.core;

import com.dradedex.liquibase.ext.rules.api.Facts;
import com.dradedex.liquibase.ext.rules.api.Rule;
import com.dradedex.liquibase.ext.rules.api.RuleListener;
import com.dradedex.liquibase.ext.rules.api.Rules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the rules engines: the engine parameters and the listeners.
 */
public abstract class AbstractRulesEngine {

    protected final Parameters parameters = new Parameters();
    protected final List<RuleListener> ruleListeners = new ArrayList<>();
    protected final List<RulesEngineListener> rulesEngineListeners = new ArrayList<>();

    public abstract void fire(Rules rules, Facts facts);

    public abstract Map<Rule, Boolean> check(Rules rules, Facts facts);

    /**
     * Listens to the start and the end of a rules engine run.
     */
    public interface RulesEngineListener {
        /**
         * Empty defaults let a listener implement only the callback it needs.
         */
        default void beforeEvaluate(Rules rules, Facts facts) {
        }

        default void afterExecute(Rules rules, Facts facts) {
        }
    }

    /**
     * Engine parameters: rules above the priority threshold are not fired; the skip flags end a run early.
     */
    public static class Parameters {
        /**
         * Defaults to Integer.MAX_VALUE and the three skip flags to false. Parameters has no
         * setters, so these values come only from the field defaults.
         */
        private int priorityThreshold = Integer.MAX_VALUE;
        private boolean skipOnFirstAppliedRule;
        private boolean skipOnFirstFailedRule;
        private boolean skipOnFirstNonTriggeredRule;

        public int getPriorityThreshold() {
            return priorityThreshold;
        }

        public boolean isSkipOnFirstAppliedRule() {
            return skipOnFirstAppliedRule;
        }

        public boolean isSkipOnFirstFailedRule() {
            return skipOnFirstFailedRule;
        }

        public boolean isSkipOnFirstNonTriggeredRule() {
            return skipOnFirstNonTriggeredRule;
        }

        @Override
        public String toString() {
            // Lists all four values in one line.
            return "Engine parameters { priorityThreshold = " + priorityThreshold
                    + ", skipOnFirstAppliedRule = " + skipOnFirstAppliedRule
                    + ", skipOnFirstFailedRule = " + skipOnFirstFailedRule
                    + ", skipOnFirstNonTriggeredRule = " + skipOnFirstNonTriggeredRule + " }";
        }
    }
}
