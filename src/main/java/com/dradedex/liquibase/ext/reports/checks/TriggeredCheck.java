/*
 * Turns the failed rule results of a checks run into report entries, one entry per failing
 * execution. buildTriggeredChecks filters the results and flattens their failing executions. Each
 * entry gets its name, description, joined messages, origin and one severity flag. For a dynamic
 * rule with a chained logical expression, it also gets the chain's validity and the expression
 * annotated by getExpandedLogicalResults. The entries are then sorted by check name into an
 * insertion-ordered set.
 */
package com.dradedex.liquibase.ext.reports.checks;

import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.command.checks.ChecksRunJsonOutputHelper;
import com.dradedex.liquibase.ext.rules.api.Rule;
import com.dradedex.liquibase.ext.rules.api.SeverityEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractChainedChecksRule;
import com.dradedex.liquibase.ext.rules.core.LiquibaseRuleResult;
import com.dradedex.liquibase.ext.rules.core.RuleIteration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import liquibase.change.core.SQLFileChange;

import lombok.Data;

/**
 * Lombok generates accessors and an equals and hashCode over every field, including the random id,
 * so the set keeps entries whose other fields match.
 */
@Data
public class TriggeredCheck {

    private UUID id;
    private String checkName;
    private String checkSettingsFile;
    private SQLFileChange change;
    /**
     * The builder sets at most one of these severity flags to true; a severity outside the five
     * cases leaves all of them false.
     */
    private Boolean info = false;
    private Boolean minor = false;
    private Boolean major = false;
    private Boolean critical = false;
    private Boolean blocker = false;
    /**
     * Stays true unless the entry comes from a rule with a non-empty chained logical expression.
     */
    private Boolean validChain = true;
    private String description;
    private String chainedCheckResults;
    private String expandedChainedCheck;
    private boolean checkTriggeredFromRollback;
    /**
     * Starts as an empty list so the builder can addAll into it without a null check.
     */
    private List<DynamicRuleParameter> parameters = new ArrayList<>();
    private String message;

    public static Set<TriggeredCheck> buildTriggeredChecks(
            List<LiquibaseRuleResult> liquibaseRuleResults,
            List<Rule> executedRules,
            Integer sqlParserSeverity,
            String checkSettingsFile,
            List<String> checksInChain,
            CheckSettingsConfig checkSettingsConfig) {

        // Keeps only failed results whose rule is among executedRules, that have no invalid
        // changelog file type failures, and whose short name is not listed in checksInChain.
        return liquibaseRuleResults.stream()
                .filter(liquibaseRuleResult -> !liquibaseRuleResult.hasRuleSucceeded()
                        && executedRules.contains(liquibaseRuleResult.getRule())
                        && !liquibaseRuleResult.hasInvalidChangelogFileTypeFailures()
                        && !checksInChain.contains(liquibaseRuleResult.getRuleShortName(false)))
                .flatMap(liquibaseRuleResult -> liquibaseRuleResult.getExecutions().stream()
                        .filter(execution -> !execution.isSuccess()).map(execution -> {
                            // Built once per failing execution, so a result that failed twice
                            // yields two entries.
                            final TriggeredCheck triggeredCheck = new TriggeredCheck();
                            triggeredCheck.setId(UUID.randomUUID());

                            // The change is kept only when it is an SQLFileChange; for any other
                            // change type it stays null.
                            if (execution.getChange() instanceof SQLFileChange) {
                                triggeredCheck.setChange((SQLFileChange) execution.getChange());
                            }

                            triggeredCheck.setCheckName(liquibaseRuleResult.getRuleShortName(false));
                            triggeredCheck.setDescription(liquibaseRuleResult.getRule().getDescription());
                            // Joins the messages of every execution of the result, not just this
                            // one. For example, two failing executions with messages "a" and "b"
                            // both get "a\nb".
                            triggeredCheck.setMessage(
                                    liquibaseRuleResult.getExecutions().stream().map(RuleIteration::getMessages)
                                            .flatMap(Collection::stream)
                                            .collect(Collectors.joining("\n")));
                            triggeredCheck.setCheckSettingsFile(checkSettingsFile);
                            triggeredCheck.setCheckTriggeredFromRollback(execution.isRollback());

                            // The result chooses the severity, using sqlParserSeverity as an
                            // input.
                            SeverityEnum severity = liquibaseRuleResult.getRuleSeverity(sqlParserSeverity);
                            switch (severity) {
                                case INFO:
                                    triggeredCheck.setInfo(true);
                                    break;
                                case MINOR:
                                    triggeredCheck.setMinor(true);
                                    break;
                                case MAJOR:
                                    triggeredCheck.setMajor(true);
                                    break;
                                case CRITICAL:
                                    triggeredCheck.setCritical(true);
                                    break;
                                case BLOCKER:
                                    triggeredCheck.setBlocker(true);
                                    break;
                                default:
                                    break;
                            }

                            AbstractConfigurableRule rule = liquibaseRuleResult.getConfigurableRule();
                            if (rule instanceof DynamicRule) {
                                DynamicRule dynamicRule = (DynamicRule) rule;
                                // A dynamic rule with null parameters leaves the list empty.
                                if (dynamicRule.getParameters() != null)
                                    triggeredCheck.getParameters().addAll(dynamicRule.getParameters());

                                // get logical for chained checks (if rule is a chained check)
                                String unexpandedChainedCheckLogical = ChecksRunJsonOutputHelper.getLogicConditional(liquibaseRuleResult);
                                // A null or empty expression means the rule is not a chained
                                // check, so the chain fields keep their defaults.
                                if (unexpandedChainedCheckLogical != null && !unexpandedChainedCheckLogical.isEmpty()) {
                                    // The chain counts as valid only if every execution of the
                                    // result reports a valid chain, not just the current one.
                                    boolean validChain = liquibaseRuleResult.getExecutions().stream().allMatch(RuleIteration::isValidChain);
                                    triggeredCheck.setValidChain(validChain);

                                    final String expandedLogical = AbstractChainedChecksRule.expandChainedChecks(unexpandedChainedCheckLogical, dynamicRule, checkSettingsConfig);
                                    triggeredCheck.setExpandedChainedCheck(expandedLogical);

                                    // The annotation uses this execution's own per-check results,
                                    // so entries from the same rule can show different
                                    // annotations.
                                    final String logicalResults = getExpandedLogicalResults(expandedLogical, execution, validChain);
                                    triggeredCheck.setChainedCheckResults(logicalResults);
                                }
                            }
                            return triggeredCheck;
                        }))
                .sorted(Comparator.comparing(TriggeredCheck::getCheckName))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    // annotate each chained check in the logical expression with its result
    // for example, in "checkA AND checkB", "checkA" is replaced with "checkA::<result of checkA>"
    private static String getExpandedLogicalResults(final String expandedLogical, RuleIteration execution, final boolean validChain) {
        String expanded = expandedLogical;
        // Maps each chained check name to its result text. When the chain is invalid, these texts
        // are joined with newlines and the expression is ignored.
        final Map<String, String> chainedChecks = execution.getCheckRuleResults();

        // if the chain is invalid, only use the check rule results (don't try to expand the logical expression)
        if (!validChain) return String.join("\n", chainedChecks.values());

        // Uses a plain text replace, so every occurrence of a name is annotated. For example,
        // "checkA AND checkB" with checkA mapped to "PASS" becomes "checkA::PASS AND checkB".
        for (Map.Entry<String, String> chainedCheck : chainedChecks.entrySet()) {
            final String checkName = chainedCheck.getKey();
            final String result = chainedCheck.getValue();
            if (expanded.contains(checkName)) {
                expanded = expanded.replace(checkName, String.format("%s::%s", checkName, result));
            }
        }
        return expanded;
    }

}
