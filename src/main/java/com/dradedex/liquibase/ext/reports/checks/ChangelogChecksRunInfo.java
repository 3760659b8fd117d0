/*
 * Gathers the results of one quality-checks run over changelog change sets, ready for the
 * checks-run report. Each call to addChangeSetResults turns per-change-set rule results into
 * ChangeSetCheckResults and keeps only those with at least one triggered check. It merges them
 * into changeSetCheckResults, so a change set seen again gains only checks it did not already
 * have. The running triggeredCheckCount grows only by the checks that are newly recorded.
 */
package com.dradedex.liquibase.ext.reports.checks;

import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.rules.api.Rule;
import com.dradedex.liquibase.ext.rules.core.LiquibaseQualityCheckResult;
import com.dradedex.liquibase.ext.rules.core.RuleCombination;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.changelog.ChangeSet;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
public class ChangelogChecksRunInfo {
    private int checksTriggered;
    private Integer sqlParserFailSeverity;
    private List<TriggeredCheck> triggeredChecks = new ArrayList<>();
    private List<String> checksRun = new ArrayList<>();
    private List<String> checksSkippedUnsupportedType = new ArrayList<>();
    private List<String> checksSkippedSqlParse = new ArrayList<>();
    /**
     * The LinkedHashSet keeps insertion order and uses ChangeSetCheckResults equality (id, author,
     * changelog path, SQL path), so it holds one entry per change set and SQL file.
     */
    private Set<ChangeSetCheckResults> changeSetCheckResults = new LinkedHashSet<>();
    /**
     * This is the total over every addChangeSetResults call; it is changed only there and only by
     * counts of checks not seen before.
     */
    private TriggeredCheckCount triggeredCheckCount = new TriggeredCheckCount();

    /**
     * Each getShow method is true only when its list is non-empty.
     */
    public boolean getShowChecksRun() {
        return !checksRun.isEmpty();
    }

    public boolean getShowChecksSkippedUnsupportedType() {
        return !checksSkippedUnsupportedType.isEmpty();
    }

    public boolean getShowChecksSkippedSqlParse() {
        return !checksSkippedSqlParse.isEmpty();
    }

    /**
     * Works in two passes: it builds results for every change set in the map's order, then merges
     * that batch into changeSetCheckResults.
     */
    public void addChangeSetResults(LinkedHashMap<ChangeSet, LiquibaseQualityCheckResult> changeSetResults, String checkSettingsFile, List<String> checksInChain, CheckSettingsConfig checkSettingsConfig) {

        List<ChangeSetCheckResults> checkResultsList = new ArrayList<>();
        changeSetResults.forEach((changeSet, liquibaseQualityCheckResult) -> {
            // These are the rules executed under this settings file, taken out of their
            // RuleCombination wrappers and passed to buildTriggeredChecks.
            List<Rule> executedRules = liquibaseQualityCheckResult.getExecutedRules(checkSettingsFile).stream()
                    .map(RuleCombination::getRule).collect(Collectors.toList());

            ChangeSetCheckResults checkResults = new ChangeSetCheckResults();
            checkResults.setChangeSetId(changeSet.getId());
            checkResults.setChangeSetAuthor(changeSet.getAuthor());
            checkResults.setChangeSetFilePath(changeSet.getFilePath());
            checkResults.getTriggeredChecks().addAll(
                    TriggeredCheck.buildTriggeredChecks(
                            liquibaseQualityCheckResult.getRuleResults(),
                            executedRules,
                            getSqlParserFailSeverity(),
                            checkSettingsFile,
                            checksInChain,
                            checkSettingsConfig));

            // Change sets with no triggered checks are dropped here and never reach the set or the
            // totals.
            if (!checkResults.getTriggeredChecks().isEmpty()) {
                checkResults.setSqlFilePath(determineSqlFilePath(checkResults.getTriggeredChecks()));
                checkResults.setTriggeredCheckCount(
                        TriggeredCheckCount.buildTriggeredCheckCount(checkResults.getTriggeredChecks()));
                checkResultsList.add(checkResults);
            }
        });

        // Merge with results already recorded for the same change set
        checkResultsList.forEach(checkResults -> {
            // Add it to the existing ChangeSetCheckResults
            changeSetCheckResults.stream()
                    .filter(existingResults -> existingResults.equals(checkResults))
                    .findFirst()
                    .ifPresent(existingResult -> {
                        // For example, if the existing entry holds checks {A,B} and the new one
                        // holds {B,C}, newChecks is {C}; the entry becomes {A,B,C} and the total
                        // grows by the count for C alone.
                        Set<TriggeredCheck> newChecks = checkResults.getTriggeredChecks().stream()
                                .filter(check -> !existingResult.getTriggeredChecks().contains(check))
                                .collect(Collectors.toCollection(LinkedHashSet::new));
                        if(existingResult.getTriggeredChecks().addAll(newChecks)) {
                            existingResult.setTriggeredCheckCount(
                                TriggeredCheckCount.buildTriggeredCheckCount(existingResult.getTriggeredChecks()));
                            triggeredCheckCount =
                                TriggeredCheckCount.add(
                                    triggeredCheckCount,
                                    TriggeredCheckCount.buildTriggeredCheckCount(newChecks));
                        }
                    });
            
            // If it wasn't present, just add it.  Otherwise, it merged with the existing one
            if(changeSetCheckResults.add(checkResults)) {
                // add returns false when an equal entry already exists, so a merged result is not
                // counted a second time.
                triggeredCheckCount =
                        TriggeredCheckCount.add(
                                triggeredCheckCount,
                                TriggeredCheckCount.buildTriggeredCheckCount(checkResults.getTriggeredChecks()));
            }
        });
    }

    /**
     * Returns the path of the first check, in set order, whose change has a non-null path, or null
     * if there is none.
     */
    private String determineSqlFilePath(Set<TriggeredCheck> triggeredChecks) {
        // We need the SQL file where the triggered check originated, which is NOT
        // necessarily the changelog file.
        TriggeredCheck triggeredCheck = triggeredChecks.stream()
                .filter(tc -> tc.getChange() != null && tc.getChange().getPath() != null)
                .findFirst()
                .orElse(null);
        if (triggeredCheck != null) {
            return triggeredCheck.getChange().getPath();
        }

        return null;
    }

    @Data
    @EqualsAndHashCode(exclude = {"triggeredCheckCount", "triggeredChecks"})
    public static class ChangeSetCheckResults {
        private String changeSetId;
        private String changeSetAuthor;
        private String changeSetFilePath;
        private String sqlFilePath;
        private TriggeredCheckCount triggeredCheckCount = new TriggeredCheckCount();
        private Set<TriggeredCheck> triggeredChecks = new LinkedHashSet<>();
    }
}
