/*
 * Wraps one rule's result: the rule, optionally its configured instance, and the RuleIteration
 * outcomes it produced. Success means no iteration failed, and the has*Failures methods scan the
 * iterations for one specific FailureReason. The short name and severity prefer the configured
 * instance over the rule's own values. A supplied SQL-parser-failure severity can override both.
 */
package com.dradedex.liquibase.ext.rules.core;

import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.rules.api.SeverityEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import liquibase.util.StringUtil;

public class LiquibaseRuleResult {
    private final List<RuleIteration> executions = new ArrayList<>();
    private final AbstractLiquibaseRule rule;
    private final AbstractConfigurableRule configuredRule;

    /**
     * Leaves the configured rule null and executions empty, so name and severity come from the
     * rule itself. hasRuleSucceeded returns true until iterations are added through getExecutions.
     */
    public LiquibaseRuleResult(AbstractLiquibaseRule rule) {
        this.rule = rule;
        this.configuredRule = null;
    }

    public LiquibaseRuleResult(AbstractLiquibaseRule rule, AbstractConfigurableRule configuredRule,
            RuleIteration... executions) {
        this.rule = rule;
        this.configuredRule = configuredRule;
        this.executions.addAll(Arrays.asList(executions));
    }

    /**
     * Returns the live list, so callers can add iterations after construction.
     */
    public List<RuleIteration> getExecutions() {
        return executions;
    }

    public AbstractLiquibaseRule getRule() {
        return rule;
    }

    public AbstractConfigurableRule getConfigurableRule() {
        return configuredRule;
    }

    /**
     * An empty execution list counts as success.
     */
    public boolean hasRuleSucceeded() {
        for (RuleIteration execution : executions) {
            if (!execution.isSuccess()) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSqlParseFailures() {
        return executions.stream().anyMatch(rr -> RuleIteration.FailureReason.SQL_PARSING.equals(rr.getFailureReason()));
    }

    public boolean hasInvalidChangelogFileTypeFailures() {
        return executions.stream().anyMatch(rr -> RuleIteration.FailureReason.INVALID_CHANGELOG_FILE_TYPE.equals(rr.getFailureReason()));
    }

    public boolean hasScriptMissingFailures() {
        return executions.stream().anyMatch(rr -> RuleIteration.FailureReason.SCRIPT_NOT_FOUND.equals(rr.getFailureReason()));
    }

    public boolean hasCustomScriptsDisabledFailures() {
        return executions.stream()
            .anyMatch(rr -> RuleIteration.FailureReason.CUSTOM_CHECKS_DISABLED.equals(rr.getFailureReason()));
    }

    public String getRuleShortName() {
        return getRuleShortName(true);
    }

    /**
     * Uses the configured short name only when it is non-empty, otherwise the rule's own. With
     * parens, "MyCheck" becomes " (MyCheck)", with the leading space included so it can be
     * appended to other text. An empty name is returned unwrapped.
     */
    public String getRuleShortName(boolean surroundWithParens) {
        String shortName;
        if (this.configuredRule != null && StringUtil.isNotEmpty(this.configuredRule.getShortName())) {
            shortName = this.configuredRule.getShortName();
        } else {
            shortName = this.getRule().getShortName();
        }

        if (surroundWithParens && StringUtil.isNotEmpty(shortName)) {
            shortName = " (" + shortName + ")";
        }

        return shortName;
    }

    /**
     * A non-null sqlParserFailSeverity wins only if some iteration failed with SQL_PARSING.
     * Otherwise the configured instance's severity is used, and without one the rule's own. A null
     * argument skips the first branch entirely.
     */
    public SeverityEnum getRuleSeverity(Integer sqlParserFailSeverity) {
        SeverityEnum severityEnum;
        if (sqlParserFailSeverity != null && hasSqlParseFailures()) {
            severityEnum = SeverityEnum.fromExitValue(sqlParserFailSeverity);
        } else if (configuredRule != null) {
            severityEnum = configuredRule.getSeverity();
        } else {
            severityEnum = this.getRule().getSeverity();
        }
        return severityEnum;
    }

    public int getRuleExitValue(Integer sqlParserFailSeverity) {
        int exitValue = getRuleSeverity(sqlParserFailSeverity).getExitValue();
        return exitValue;
    }
}
