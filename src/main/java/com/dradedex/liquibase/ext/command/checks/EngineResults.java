/*
 * Collects one rules engine's output for a checks run. The constructor copies the executed,
 * licence-skipped and scope-skipped rules, and wraps each key's rule results in a
 * LiquibaseQualityCheckResult. Later calls only query what was stored: filters of the rule
 * combinations by settings file, flattened views of the missing-script and disabled-custom-script
 * results, and the ordered set of settings filenames involved. The key type is whatever the engine
 * grouped its results by.
 */
package com.dradedex.liquibase.ext.command.checks;

import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.rules.core.LiquibaseQualityCheckResult;
import com.dradedex.liquibase.ext.rules.core.LiquibaseRuleResult;
import com.dradedex.liquibase.ext.rules.core.RuleCombination;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * What one rules engine (changelog or database scope) produced in a 'checks run': the results per
 * changeset or database object, the rule/instance pairs that ran and those skipped.
 */
public class EngineResults<T> {

    /**
     * Keeps the iteration order of the engine's map, so readers see the keys in that order.
     */
    private final LinkedHashMap<T, LiquibaseQualityCheckResult> results = new LinkedHashMap<>();
    /**
     * A set, so a rule combination passed twice is kept once, at its first position.
     */
    private final Set<RuleCombination> executedRules = new LinkedHashSet<>();
    private final List<RuleCombination> skippedBecauseOfLicenceRules = new ArrayList<>();
    private final Map<AbstractConfigurableRule, List<AbstractConfigurableRule>> skippedBecauseOfScope = new LinkedHashMap<>();

    /**
     * Takes over what an engine gathered in its fire. Each key's rule results are split the way
     * the outputs read them: SQL parse failures, unsupported changeset types, and all of them.
     */
    public EngineResults(Map<T, List<LiquibaseRuleResult>> engineResults, Collection<RuleCombination> executedRules,
                         List<RuleCombination> skippedBecauseOfLicenceRules,
                         Map<AbstractConfigurableRule, List<AbstractConfigurableRule>> skippedBecauseOfScope,
                         List<AbstractConfigurableRule> rulesToRun) {
        this.executedRules.addAll(executedRules);
        this.skippedBecauseOfLicenceRules.addAll(skippedBecauseOfLicenceRules);
        this.skippedBecauseOfScope.putAll(skippedBecauseOfScope);
        for (Map.Entry<T, List<LiquibaseRuleResult>> entry : engineResults.entrySet()) {
            // The parse-failure and invalid-type tests run independently, so one result can land
            // in both lists.
            List<LiquibaseRuleResult> parseFailures = entry.getValue().stream()
                    .filter(LiquibaseRuleResult::hasSqlParseFailures).collect(Collectors.toList());
            List<LiquibaseRuleResult> invalidTypeFailures = entry.getValue().stream()
                    .filter(LiquibaseRuleResult::hasInvalidChangelogFileTypeFailures).collect(Collectors.toList());
            // distinct collapses repeats: two parse-failure results from the same check yield its
            // short name once.
            List<String> parseFailureNames = parseFailures.stream()
                    .map(r -> r.getRuleShortName(false)).distinct().collect(Collectors.toList());
            // Each result object gets its own copy of the key's results and of the executed rules
            // as passed in, so later changes to the caller's lists do not reach it.
            results.put(entry.getKey(), new LiquibaseQualityCheckResult(new ArrayList<>(entry.getValue()), rulesToRun,
                    parseFailures, parseFailureNames, new ArrayList<>(executedRules), invalidTypeFailures));
        }
    }

    /**
     * Returns the internal map itself, not a copy.
     */
    public LinkedHashMap<T, LiquibaseQualityCheckResult> getResults() {
        return results;
    }

    public Set<RuleCombination> getExecutedRules() {
        return executedRules;
    }

    /**
     * Builds a new list holding only the executed combinations whose rule matches the given
     * settings file.
     */
    public List<RuleCombination> getExecutedRules(String checkSettingsConfigFilename) {
        return filterByFile(executedRules, checkSettingsConfigFilename);
    }

    public List<RuleCombination> getSkippedBecauseOfLicenceRules() {
        return skippedBecauseOfLicenceRules;
    }

    public List<RuleCombination> getSkippedBecauseOfLicenceRules(String checkSettingsConfigFilename) {
        return filterByFile(skippedBecauseOfLicenceRules, checkSettingsConfigFilename);
    }

    public Map<AbstractConfigurableRule, List<AbstractConfigurableRule>> getSkippedBecauseOfScope() {
        return skippedBecauseOfScope;
    }

    /**
     * Computed on each call by scanning every key's results.
     */
    public List<LiquibaseRuleResult> getSkippedMissingScriptChecks() {
        return allRuleResults().stream().filter(LiquibaseRuleResult::hasScriptMissingFailures).collect(Collectors.toList());
    }

    public List<LiquibaseRuleResult> getSkippedDisabledCustomChecks() {
        return allRuleResults().stream().filter(LiquibaseRuleResult::hasCustomScriptsDisabledFailures).collect(Collectors.toList());
    }

    /**
     * The settings files of every rule that ran or was skipped for its licence, in first-seen
     * order.
     */
    public LinkedHashSet<String> getAllChecksSettingsConfigFilenames() {
        LinkedHashSet<String> filenames = new LinkedHashSet<>();
        // Executed rules are added before licence-skipped ones, so a filename seen in both keeps
        // its executed position; for example, executed a, b and skipped a, c give a, b, c.
        for (RuleCombination ruleCombination : executedRules) {
            addFilename(filenames, ruleCombination);
        }
        for (RuleCombination ruleCombination : skippedBecauseOfLicenceRules) {
            addFilename(filenames, ruleCombination);
        }
        return filenames;
    }

    private static void addFilename(Set<String> filenames, RuleCombination ruleCombination) {
        AbstractConfigurableRule configurableRule = ruleCombination.getConfigurableRule();
        // Combinations with no rule, no file info or no filename add nothing.
        if (configurableRule != null && configurableRule.getFileInfo() != null && configurableRule.getFileInfo().getFilename() != null) {
            filenames.add(configurableRule.getFileInfo().getFilename());
        }
    }

    private List<LiquibaseRuleResult> allRuleResults() {
        // Flattens in key order, then in each key's own result order.
        return results.values().stream().flatMap(r -> r.getRuleResults().stream()).collect(Collectors.toList());
    }

    private static List<RuleCombination> filterByFile(Iterable<RuleCombination> ruleCombinations, String checkSettingsConfigFilename) {
        List<RuleCombination> filtered = new ArrayList<>();
        for (RuleCombination ruleCombination : ruleCombinations) {
            // A combination without a configurable rule never matches, whatever the filename.
            if (ruleCombination.getConfigurableRule() != null
                    && ruleCombination.getConfigurableRule().checkSettingsConfigFilenameMatches(checkSettingsConfigFilename)) {
                filtered.add(ruleCombination);
            }
        }
        return filtered;
    }
}
