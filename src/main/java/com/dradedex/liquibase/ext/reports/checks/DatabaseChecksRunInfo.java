/*
 * Collects the database side of a checks run: the checks each database object triggered, one entry
 * per object, plus a running severity total. addDatabaseResults turns each object's rule results
 * into TriggeredCheck entries and finds or creates the object's DatabaseObjectCheckResults by
 * equality on name, type and location. It then adds only the checks not yet held and raises the
 * total by those new checks alone. The other lists carry only Lombok accessors here, and the show
 * flag tells the report whether any check names were recorded.
 */
package com.dradedex.liquibase.ext.reports.checks;

import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.rules.api.Rule;
import com.dradedex.liquibase.ext.rules.core.LiquibaseQualityCheckResult;
import com.dradedex.liquibase.ext.rules.core.RuleCombination;
import com.dradedex.liquibase.ext.util.DatabaseObjectUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.structure.DatabaseObject;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The database-scope counterpart of ChangelogChecksRunInfo: the checks triggered per database
 * object, the objects validated, and the checks run.
 */
@Data
public class DatabaseChecksRunInfo {
    private int checksTriggered;
    /**
     * Read on every addDatabaseResults call and handed to buildTriggeredChecks, so set it before
     * adding results for it to apply to them.
     */
    private Integer sqlParserFailSeverity;
    private List<String> checksRun = new ArrayList<>();
    private List<String> databaseObjectsValidated = new ArrayList<>();
    private List<VerboseDatabaseObject> verboseObjectsValidated = new ArrayList<>();
    /**
     * Insertion-ordered, and since equality ignores the checks, an object with the same name, type
     * and location maps to a single entry however many calls report it.
     */
    private Set<DatabaseObjectCheckResults> databaseObjectCheckResults = new LinkedHashSet<>();
    /**
     * Grows across calls by the count of newly added checks only, so reporting the same check
     * twice does not count it twice.
     */
    private TriggeredCheckCount triggeredCheckCount = new TriggeredCheckCount();

    /**
     * Lets the report show the checks-run section only when at least one name was recorded.
     */
    public boolean getShowChecksRun() {
        return !checksRun.isEmpty();
    }

    /**
     * Adds the triggered checks of each object; an object already recorded gets the new checks
     * added to its own.
     */
    public void addDatabaseResults(LinkedHashMap<DatabaseObject, LiquibaseQualityCheckResult> databaseResults, String checkSettingsFile, List<String> checksInChain, CheckSettingsConfig checkSettingsConfig) {
        // Entries follow the LinkedHashMap's insertion order, so report order matches the order
        // the objects were supplied.
        databaseResults.forEach((databaseObject, liquibaseQualityCheckResult) -> {
            List<Rule> executedRules = liquibaseQualityCheckResult.getExecutedRules(checkSettingsFile).stream()
                    .map(RuleCombination::getRule).collect(Collectors.toList());
            Set<TriggeredCheck> triggeredChecks = TriggeredCheck.buildTriggeredChecks(liquibaseQualityCheckResult.getRuleResults(),
                    executedRules, getSqlParserFailSeverity(), checkSettingsFile, checksInChain, checkSettingsConfig);
            // An object with no triggered checks gets no entry and leaves the totals unchanged.
            if (triggeredChecks.isEmpty()) {
                return;
            }
            DatabaseObjectCheckResults checkResults = new DatabaseObjectCheckResults();
            checkResults.setObjectName(databaseObject.getName());
            checkResults.setObjectType(databaseObject.getObjectTypeName());
            checkResults.setObjectLocation(DatabaseObjectUtils.buildFullyQualifiedName(databaseObject));
            // Linear scan for an equal entry; with none, orElse yields the new instance, so the
            // following steps treat both cases alike.
            DatabaseObjectCheckResults existing = databaseObjectCheckResults.stream()
                    .filter(checkResults::equals).findFirst().orElse(checkResults);
            // No-op when the entry is already present; hashing stays stable while checks are added
            // because the checks are excluded from hashCode.
            databaseObjectCheckResults.add(existing);
            // For example, an entry holding {A, B} that receives {B, C} gets newChecks {C}.
            Set<TriggeredCheck> newChecks = triggeredChecks.stream()
                    .filter(tc -> !existing.getTriggeredChecks().contains(tc))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            existing.getTriggeredChecks().addAll(newChecks);
            // The entry's count is rebuilt from its full set (total 3 in the example).
            existing.setTriggeredCheckCount(TriggeredCheckCount.buildTriggeredCheckCount(existing.getTriggeredChecks()));
            // The overall total rises only by newChecks (1 in the example); add returns a fresh
            // object rather than changing either argument.
            triggeredCheckCount = TriggeredCheckCount.add(triggeredCheckCount, TriggeredCheckCount.buildTriggeredCheckCount(newChecks));
        });
    }

    /**
     * One database object and the checks it triggered. Equality ignores the checks.
     */
    @Data
    @EqualsAndHashCode(exclude = {"triggeredCheckCount", "triggeredChecks"})
    public static class DatabaseObjectCheckResults {
        private String objectName;
        private String objectType;
        private String objectLocation;
        private TriggeredCheckCount triggeredCheckCount = new TriggeredCheckCount();
        private Set<TriggeredCheck> triggeredChecks = new LinkedHashSet<>();
    }

    /**
     * One object type of the database with its count and the names of its objects.
     */
    @Data
    @AllArgsConstructor
    public static class VerboseDatabaseObject {
        private String objectType;
        private int count;
        private List<String> objectNames;
    }
}
