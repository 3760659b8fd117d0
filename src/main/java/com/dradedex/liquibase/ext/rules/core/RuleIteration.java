/*
 * Records one outcome of running a rule: whether it succeeded and whether it concerns rollback,
 * plus optional messages, failure reason, per-check results, chain validity, failing change and
 * match location. The constructors chain into a few that set the fields. Those taking a
 * FailureReason without a success flag always produce a failure. Messages can be added later and
 * joined for display.
 */
package com.dradedex.liquibase.ext.rules.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.dradedex.liquibase.ext.checks.config.model.MatcherContext;

import liquibase.change.Change;
import liquibase.util.StringUtil;

import lombok.Getter;

/*
 * Output of a rule execution
 */
public class RuleIteration {
    @Getter
    private boolean success;
    /**
     * Defaults: not a rollback and a valid chain. failureReason, checkRuleResults, change and
     * matcherContext stay null unless a constructor sets them.
     */
    private boolean isRollback = false;
    private Map<String, String> checkRuleResults;
    @Getter
    private boolean validChain = true;
    @Getter
    private FailureReason failureReason;
    @Getter
    private final List<String> messages = new ArrayList<>();
    /**
     * The change that failed the check, when the check tells it; null otherwise.
     */
    @Getter
    private Change change;
    /**
     * Where the check's pattern matched in the change's SQL, when it tells it; null otherwise.
     */
    @Getter
    private MatcherContext matcherContext;

    public RuleIteration(boolean success, boolean isRollback, Change change, MatcherContext matcherContext, String... messages) {
        // Delegates to the (success, isRollback, messages) constructor, so failureReason and
        // checkRuleResults stay null.
        this(success, isRollback, messages);
        this.change = change;
        this.matcherContext = matcherContext;
    }

    public RuleIteration(boolean success) {
        // The cast passes a null message array, which the varargs constructors treat as no
        // messages.
        this(success, (String[]) null);
    }

    public RuleIteration(boolean success, boolean isRollback) {
        this(success, isRollback, (String[]) null);
    }

    public RuleIteration(boolean success, String... messages) {
        this.success = success;
        // A null array leaves messages empty, while a null element inside a non-null array is
        // added as is.
        if (messages != null) {
            this.messages.addAll(Arrays.asList(messages));
        }
    }

    public RuleIteration(boolean success, Map<String, String> checkRuleResults, String... messages) {
        this.success = success;
        this.checkRuleResults = checkRuleResults;
        if (messages != null) {
            this.messages.addAll(Arrays.asList(messages));
        }
    }

    public RuleIteration(boolean success, boolean isRollback, String... messages) {
        this.success = success;
        this.isRollback = isRollback;
        if (messages != null) {
            this.messages.addAll(Arrays.asList(messages));
        }
    }

    public RuleIteration(boolean success, boolean isRollback, Map<String, String> checkRuleResults, boolean validChain, String... messages) {
        this.success = success;
        this.isRollback = isRollback;
        this.checkRuleResults = checkRuleResults;
        this.validChain = validChain;
        if (messages != null) {
            this.messages.addAll(Arrays.asList(messages));
        }
    }

    /**
     * Passes through the two following FailureReason constructors to the four-argument one with
     * success and isRollback both false, so the iteration always counts as failed in
     * hasRuleSucceeded.
     */
    public RuleIteration(FailureReason failureReason) {
        this(failureReason, (String[]) null);
    }

    public RuleIteration(FailureReason failureReason, String... messages) {
        this(failureReason, false, messages);
    }

    public RuleIteration(FailureReason failureReason, boolean isRollback, String... messages) {
        this(false, failureReason, isRollback, messages);
    }

    /**
     * The only constructor that pairs a FailureReason with an explicit success flag. Passing true
     * gives a successful iteration whose reason the has*Failures checks still see.
     */
    public RuleIteration(boolean success, FailureReason failureReason, boolean isRollback, String... messages) {
        this.success = success;
        this.failureReason = failureReason;
        this.isRollback = isRollback;
        if (messages != null) {
            this.messages.addAll(Arrays.asList(messages));
        }
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean addMessage(String message) {
        return messages.add(message);
    }

    public boolean isRollback() {
        return isRollback;
    }

    public Map<String, String> getCheckRuleResults() {
        return checkRuleResults;
    }

    /**
     * Joins messages with a bare semicolon, so ["a", "b"] gives "a;b".
     */
    public String buildDisplayMessage() {
        return StringUtil.join(getMessages(), ";");
    }

    /**
     * LiquibaseRuleResult tests SQL_PARSING, INVALID_CHANGELOG_FILE_TYPE, SCRIPT_NOT_FOUND and
     * CUSTOM_CHECKS_DISABLED by equality against an iteration's reason.
     */
    public enum FailureReason {
        SQL_PARSING,
        INVALID_CHANGELOG_FILE_TYPE,
        OBJECT_TYPE_NOT_APPLICABLE,
        SCRIPT_NOT_FOUND,
        SCRIPT_HAS_ERROR,
        CUSTOM_CHECKS_DISABLED
    }
}
