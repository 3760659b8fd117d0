package com.dradedex.liquibase.ext.command.checks;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.checks.output.FormattedChangelogChecksIssue;
import com.dradedex.liquibase.ext.checks.output.FormattedChangelogChecksResultModel;
import com.dradedex.liquibase.ext.checks.output.FormattedChangesetValidated;
import com.dradedex.liquibase.ext.checks.output.FormattedCheckExecuted;
import com.dradedex.liquibase.ext.checks.output.FormattedCheckParameter;
import com.dradedex.liquibase.ext.checks.output.FormattedCheckSkipped;
import com.dradedex.liquibase.ext.checks.output.FormattedCheckUnrecognized;
import com.dradedex.liquibase.ext.checks.output.FormattedDatabaseChecksIssue;
import com.dradedex.liquibase.ext.checks.output.FormattedDatabaseChecksResultModel;
import com.dradedex.liquibase.ext.checks.output.FormattedDatabaseChecksValidated;
import com.dradedex.liquibase.ext.checks.output.FormattedUnlicensedChangeset;
import com.dradedex.liquibase.ext.checks.output.FormattedUnparseableChangeset;
import com.dradedex.liquibase.ext.rules.api.Rule;
import com.dradedex.liquibase.ext.rules.api.SeverityEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;
import com.dradedex.liquibase.ext.rules.core.LiquibaseQualityCheckResult;
import com.dradedex.liquibase.ext.rules.core.LiquibaseRuleResult;
import com.dradedex.liquibase.ext.rules.core.RuleCombination;
import com.dradedex.liquibase.ext.rules.core.RuleIteration;
import com.dradedex.liquibase.ext.util.DatabaseObjectUtils;
import com.dradedex.liquibase.ext.util.EnvironmentUtils;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.util.LiquibaseUtil;
import liquibase.util.StringUtil;

/**
 * Builds the JSON result models for checks runs against a changelog or a database. It has static
 * methods only and cannot be instantiated.
 */
public class ChecksRunJsonOutputHelper {

    private ChecksRunJsonOutputHelper() {
        //Hide implicit constructor
    }

    /**
     * True when the check is one of the checks run only as part of a chain.
     */
    public static boolean isPartOfAChain(String shortName, List<String> checksInChain) {
        return checksInChain != null && checksInChain.contains(shortName);
    }

    /**
     * The logic conditional of a chained check's result, or null for any other check.
     */
    public static String getLogicConditional(LiquibaseRuleResult ruleResult) {
        AbstractConfigurableRule configurableRule = ruleResult.getConfigurableRule();
        if (!(configurableRule instanceof DynamicRule) || !((DynamicRule) configurableRule).isChained()) {
            return null;
        }
        DynamicRuleParameter logicConditional = ((DynamicRule) configurableRule).getParameter(DynamicRuleParameterEnum.LOGIC_CONDITIONAL);
        return logicConditional == null || logicConditional.getValue() == null ? null : logicConditional.getValue().toString();
    }

    /**
     * Builds the changelog report. Unparseable and unlicensed changesets, executed checks, issues
     * and unrecognized checks are filled in, and the return code comes from the highest issue
     * severity.
     */
    public static FormattedChangelogChecksResultModel createChangelogJsonOutput(Map<ChangeSet, LiquibaseQualityCheckResult> results,
                                                                                Set<RuleCombination> executedRules,
                                                                                String changelogFilePath,
                                                                                String integration,
                                                                                CheckSettingsConfig config,
                                                                                List<RuleCombination> skippedBecauseOfLicenceRules,
                                                                                List<AbstractLiquibaseRule> instances,
                                                                                Integer sqlParserFailSeverity) {
        final FormattedChangelogChecksResultModel changelogChecksResultModel = new FormattedChangelogChecksResultModel();

        // A mutable holder shared with the issue processors, which raise it to the highest
        // severity they see. Starting at INFO means a run with no issues reports INFO and its exit
        // value.
        AtomicReference<SeverityEnum> maxSeverityEnum = new AtomicReference<>(SeverityEnum.INFO);
        // When there is nothing to report, only maxSeverity is set. Counts and returnCode keep the
        // model's defaults, and no environment data is gathered.
        if (results == null || results.isEmpty() || changelogFilePath == null) {
            changelogChecksResultModel.maxSeverity = maxSeverityEnum.get();
            return changelogChecksResultModel;
        }

        changelogChecksResultModel.username = EnvironmentUtils.getSystemUsername();
        changelogChecksResultModel.productVersion = LiquibaseUtil.getBuildVersionInfo();
        changelogChecksResultModel.hasProLicense = LicenseServiceUtils.isProLicenseValid();
        changelogChecksResultModel.integration = integration;
        changelogChecksResultModel.changelogFilePath = changelogFilePath;
        // Instant.toString gives the ISO-8601 form in UTC.
        changelogChecksResultModel.executionDate = Instant.now().toString();

        // This count covers every changeset in results, including unparseable and unlicensed ones.
        changelogChecksResultModel.changesetsValidatedCount = results.size();
        results.forEach((changeSet, changeSetCheckResult) -> {
            FormattedChangesetValidated validated = new FormattedChangesetValidated();
            validated.author = changeSet.getAuthor();
            validated.id = changeSet.getId();
            validated.filepath = changeSet.getFilePath();
            changelogChecksResultModel.changesetsValidated.add(validated);
        });

        processUnparseableChangesets(results, changelogChecksResultModel, config);
        processUnlicensedChangesets(results, changelogChecksResultModel, skippedBecauseOfLicenceRules);

        int executedChecksCount = processExecutedChangelogChecks(executedRules, changelogChecksResultModel, instances);

        int issuesCount = processChangelogIssues(results, changelogChecksResultModel, maxSeverityEnum, sqlParserFailSeverity);

        processUnrecognizedChangelogRules(changelogChecksResultModel, config);

        changelogChecksResultModel.issueCount = issuesCount;
        changelogChecksResultModel.executedChecksCount = executedChecksCount;
        // The return code follows the highest severity among the reported issues, so it must be
        // read after processChangelogIssues has run.
        changelogChecksResultModel.returnCode = maxSeverityEnum.get().getExitValue();
        changelogChecksResultModel.maxSeverity = maxSeverityEnum.get();

        return changelogChecksResultModel;
    }

    /**
     * Builds the database report from the engine results and the snapshot. databaseResults must be
     * non-null.
     */
    public static FormattedDatabaseChecksResultModel createDatabaseJsonOutput(EngineResults<DatabaseObject> databaseResults,
                                                                              String url,
                                                                              LazyDatabaseSnapshot lazyDatabaseSnapshot,
                                                                              boolean verbose,
                                                                              String integration,
                                                                              CheckSettingsConfig config,
                                                                              Integer sqlParserFailSeverity) {
        final FormattedDatabaseChecksResultModel databaseChecksResultModel = new FormattedDatabaseChecksResultModel();

        AtomicReference<SeverityEnum> maxSeverityEnum = new AtomicReference<>(SeverityEnum.INFO);
        Map<DatabaseObject, LiquibaseQualityCheckResult> results = databaseResults.getResults();
        // Database output is still produced when there are no results but some rules were skipped
        // for licence reasons. A null result map always returns the bare model.
        if (results == null || (results.isEmpty() && databaseResults.getSkippedBecauseOfLicenceRules().isEmpty())) {
            databaseChecksResultModel.maxSeverity = maxSeverityEnum.get();
            return databaseChecksResultModel;
        }

        databaseChecksResultModel.username = EnvironmentUtils.getSystemUsername();
        databaseChecksResultModel.productVersion = LiquibaseUtil.getBuildVersionInfo();
        databaseChecksResultModel.integration = integration;
        databaseChecksResultModel.executionDate = Instant.now().toString();

        databaseChecksResultModel.target = url;
        // url must be non-null here. The "offline:" prefix marks a snapshot target; anything else
        // is reported as a JDBC URL.
        if (url.startsWith("offline:")) {
            databaseChecksResultModel.targetType = "snapshot";
        } else {
            databaseChecksResultModel.targetType = "jdbcurl";
        }

        // This total covers every type in the snapshot and includes Liquibase's own objects, so it
        // can differ from the sum of the per-type counts below. If the snapshot cannot be
        // obtained, it is 0 and a warning is logged.
        databaseChecksResultModel.databaseObjectsValidatedCount = calcSnapshotObjectCount(lazyDatabaseSnapshot);
        databaseChecksResultModel.hasProLicense = LicenseServiceUtils.isProLicenseValid();

        processDatabaseChecksValidated(databaseChecksResultModel, lazyDatabaseSnapshot, verbose);
        int executedChecksCount = processExecutedDatabaseChecks(results, databaseChecksResultModel, sqlParserFailSeverity);

        int issuesCount = processDatabaseIssues(results, databaseChecksResultModel, maxSeverityEnum, sqlParserFailSeverity);

        processUnrecognizedDatabaseRules(databaseChecksResultModel, config);

        databaseChecksResultModel.issueCount = issuesCount;
        databaseChecksResultModel.executedChecksCount = executedChecksCount;
        databaseChecksResultModel.returnCode = maxSeverityEnum.get().getExitValue();
        databaseChecksResultModel.maxSeverity = maxSeverityEnum.get();

        return databaseChecksResultModel;
    }

    /**
     * Adds one entry per object type present in the snapshot, with its count and, when verbose,
     * the fully qualified object names. Throws UnexpectedLiquibaseException if the snapshot cannot
     * be obtained.
     */
    public static void processDatabaseChecksValidated(FormattedDatabaseChecksResultModel databaseChecksResultModel,
                                                   LazyDatabaseSnapshot lazyDatabaseSnapshot,
                                                   boolean verbose) {
        try {
            // The snapshot is fetched through the lazy wrapper; a failure here is rethrown
            // unchecked instead of being logged, as calcSnapshotObjectCount does.
            Set<Class<? extends DatabaseObject>> typesSet = lazyDatabaseSnapshot.getSnapshot().getSnapshotControl().getTypesToInclude();
            List<Class<? extends DatabaseObject>> typesToInclude = new ArrayList<>(typesSet);
            // Sorting the types and, below, the objects keeps the JSON order stable and consistent
            // with the console output's comparators.
            Collections.sort(typesToInclude, new ChecksRunConsoleOutputHelper.DatabaseObjectTypeSortComparator());

            for (Class<? extends DatabaseObject> includeType : typesToInclude) {
                Set<? extends DatabaseObject> databaseObjectsSet = lazyDatabaseSnapshot.getSnapshot().get(includeType);
                // Types with no objects in the snapshot produce no entry.
                if (databaseObjectsSet.isEmpty()) {
                    continue;
                }
                final String objectTypeName = includeType.getSimpleName();
                FormattedDatabaseChecksValidated validated = new FormattedDatabaseChecksValidated();
                validated.objecttype = StringUtil.upperCaseFirst(objectTypeName);
                validated.count = databaseObjectsSet.size();

                // Only in verbose mode are the objects that the database reports as Liquibase's
                // own removed from the count and left out of the name list. For example, 5 tables
                // of which 2 are Liquibase objects give a count of 3 when verbose and 5 otherwise.
                if (verbose) {
                    Database database = lazyDatabaseSnapshot.getDatabase();
                    List<DatabaseObject> databaseObjects = new ArrayList<>(databaseObjectsSet);
                    Collections.sort(databaseObjects, new ChecksRunConsoleOutputHelper.DatabaseObjectSortComparator());
                    for (DatabaseObject databaseObject : databaseObjects) {
                        if (database.isLiquibaseObject(databaseObject)) {
                            validated.count--;
                        } else {
                            validated.objects.add(DatabaseObjectUtils.buildFullyQualifiedName(databaseObject));
                        }
                    }
                }
                databaseChecksResultModel.databaseObjectsValidated.add(validated);
            }
        } catch (CommandExecutionException cee) {
            throw new UnexpectedLiquibaseException(cee);
        }
    }

    /**
     * Counts all objects of all types in the snapshot and returns 0 when the snapshot cannot be
     * obtained.
     */
    private static int calcSnapshotObjectCount(LazyDatabaseSnapshot lazyDatabaseSnapshot) {
        int snapshotObjectCount = 0;
        DatabaseSnapshot snapshot = null;
        try {
            snapshot = lazyDatabaseSnapshot.getSnapshot();
        } catch (CommandExecutionException cee) {
            Scope.getCurrentScope().getLog(ChecksRunJsonOutputHelper.class).warning("Unable to get snapshot count of database objects: " + cee.getMessage());
            return snapshotObjectCount;
        }
        // The snapshot's "objects" field must hold a DatabaseObjectCollection; any other type
        // fails the cast with ClassCastException.
        DatabaseObjectCollection objectCollection = (DatabaseObjectCollection) snapshot.getSerializableFieldValue("objects");
        Map<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> map = objectCollection.toMap();
        for (Class<? extends DatabaseObject> type : map.keySet()) {
            snapshotObjectCount += objectCollection.get(type).size();
        }
        return snapshotObjectCount;
    }

    private static int processExecutedChangelogChecks(Set<RuleCombination> executedRules,
                                                      FormattedChangelogChecksResultModel checksResultModel,
                                                      List<AbstractLiquibaseRule> instances) {
        for (RuleCombination ruleCombination : executedRules) {
            Rule rule = ruleCombination.rule;
            AbstractConfigurableRule configurableRule = ruleCombination.configurableRule;

            FormattedCheckExecuted executed = new FormattedCheckExecuted();
            executed.checkName = rule.getName();
            executed.checkShortName = configurableRule.getShortName(instances);
            executed.description = rule.getDescription();
            // In changelog output, severity is written as the numeric exit value in text form,
            // while the database path writes the enum's string form.
            executed.severity = Integer.toString(configurableRule.getSeverity().getExitValue());
            executed.enabled = true;

            if (configurableRule instanceof DynamicRule) {
                DynamicRule dynamicRule = (DynamicRule) configurableRule;
                executed.enabled = dynamicRule.isEnabled();
                // One FormattedCheckParameter collects every parameter of the rule. Exactly one
                // customization is added per dynamic rule, even when the rule has no parameters.
                FormattedCheckParameter parameter = new FormattedCheckParameter();
                dynamicRule.getParameters().forEach(p -> {
                    setParamValueInModel(parameter, p);
                });
                executed.customizations.add(parameter);
            }

            checksResultModel.executedChecks.add(executed);
        }
        // The count is the number of executed rule combinations, which equals the number of
        // entries added above.
        return executedRules.size();
    }

    private static int processExecutedDatabaseChecks(Map<DatabaseObject, LiquibaseQualityCheckResult> results,
                                                     FormattedDatabaseChecksResultModel checksResultModel,
                                                     Integer sqlParserFailSeverity) {
        // Rules are de-duplicated by their raw short name, in first-seen order. The first result
        // seen for a name decides its reported severity and customizations, and the returned count
        // is the number of distinct names.
        Set<String> executedRuleNames = new LinkedHashSet<>();
        results.forEach((changeSet, changeSetCheckResult) -> {
            for (LiquibaseRuleResult ruleResult : changeSetCheckResult.getRuleResults()) {
                if (executedRuleNames.contains(ruleResult.getRuleShortName())) {
                    continue;
                }
                executedRuleNames.add(ruleResult.getRuleShortName());

                FormattedCheckExecuted executed = new FormattedCheckExecuted();
                executed.checkName = ruleResult.getRule().getName();
                // Parentheses are stripped from the short name, so "(ABC)" is reported as "ABC".
                // Deduplication above still uses the unstripped name.
                executed.checkShortName = ruleResult.getRuleShortName().replace("(", "").replace(")", "").trim();
                executed.description = ruleResult.getRule().getDescription();
                executed.severity = ruleResult.getRuleSeverity(sqlParserFailSeverity).toString();
                executed.enabled = true;

                if (ruleResult.getConfigurableRule() != null) {
                    AbstractConfigurableRule configuredRule = ruleResult.getConfigurableRule();
                    if (configuredRule instanceof DynamicRule) {
                        DynamicRule dynamicRule = (DynamicRule) configuredRule;
                        executed.enabled = dynamicRule.isEnabled();
                        FormattedCheckParameter parameter = new FormattedCheckParameter();
                        dynamicRule.getParameters().forEach(p -> {
                            setParamValueInModel(parameter, p);
                        });
                        executed.customizations.add(parameter);
                    }
                }

                checksResultModel.executedChecks.add(executed);
            }
        });
        return executedRuleNames.size();
    }


    private static void processUnlicensedChangesets(Map<ChangeSet, LiquibaseQualityCheckResult> results,
                                                    FormattedChangelogChecksResultModel checksResultModel,
                                                    List<RuleCombination> skippedBecauseOfLicenceRules) {
        final Map<ChangeSet, LiquibaseQualityCheckResult> unlicensedChangesetResults = getUnlicensedChangeSetResults(results, skippedBecauseOfLicenceRules);
        checksResultModel.unlicensedChangesetsCount = unlicensedChangesetResults.size();
        for (Map.Entry<ChangeSet, LiquibaseQualityCheckResult> unlicensed : unlicensedChangesetResults.entrySet() ) {
            ChangeSet changeSet = unlicensed.getKey();
            LiquibaseQualityCheckResult checkResult = unlicensed.getValue();
            final FormattedUnlicensedChangeset unlicensedChangeset = new FormattedUnlicensedChangeset();
            unlicensedChangeset.changesetId = changeSet.getId();

            // Every unlicensed changeset lists the full set of licence-skipped rules, not only
            // those that apply to it.
            for (RuleCombination skippedRule : skippedBecauseOfLicenceRules) {
                final FormattedCheckSkipped skippedCheck = new FormattedCheckSkipped();
                String checkName = skippedRule.rule.getName();
                String shortCheckName = null;
                if (skippedRule.configurableRule instanceof DynamicRule) {
                    shortCheckName = ((DynamicRule) skippedRule.configurableRule).getShortName();
                }
                skippedCheck.checkName = checkName;
                // A short name is only reported for dynamic rules. Otherwise checkShortName stays
                // null.
                skippedCheck.checkShortName = shortCheckName != null ? shortCheckName.replace("(", "").replace(")", "").trim() : null;
                unlicensedChangeset.skipped.add(skippedCheck);
            }
            checksResultModel.unlicensedChangesets.add(unlicensedChangeset);
        }
    }

    private static void processUnparseableChangesets(Map<ChangeSet, LiquibaseQualityCheckResult> results,
                                                     FormattedChangelogChecksResultModel checksResultModel,
                                                     CheckSettingsConfig config) {
        final Map<ChangeSet, LiquibaseQualityCheckResult> unparseableChangeSetResults = getUnparseableChangeSetResultsWithoutMessage(results);
        checksResultModel.unparseableChangesetsCount = unparseableChangeSetResults.size();
        for (Map.Entry<ChangeSet, LiquibaseQualityCheckResult> unparseable : unparseableChangeSetResults.entrySet()) {
            ChangeSet changeSet = unparseable.getKey();
            LiquibaseQualityCheckResult checkResult = unparseable.getValue();
            final FormattedUnparseableChangeset unparseableChangeset = new FormattedUnparseableChangeset();
            unparseableChangeset.changesetId = changeSet.getId();
            // A null rule name is reported as an empty short name. The full name is looked up
            // among the configured dynamic rules and is empty when none matches.
            for (String skippedRuleName : checkResult.getRuleNamesSkippedDueToUnparseableSql()) {
                final FormattedCheckSkipped skippedCheck = new FormattedCheckSkipped();
                skippedCheck.checkShortName = skippedRuleName != null ? skippedRuleName : "";
                DynamicRule dynamicRule = config.getDynamicRuleByShortName(skippedRuleName);
                if (dynamicRule != null) {
                    skippedCheck.checkName = dynamicRule.getName();
                } else {
                    skippedCheck.checkName = "";
                }
                unparseableChangeset.skipped.add(skippedCheck);
            }
            checksResultModel.unparseableChangesets.add(unparseableChangeset);
        }
    }

    private static int processChangelogIssues(Map<ChangeSet, LiquibaseQualityCheckResult> results,
                                              FormattedChangelogChecksResultModel checksResultModel,
                                              AtomicReference<SeverityEnum> maxSeverityEnum,
                                              Integer sqlParserFailSeverity) {
        int issuesCount = 0;
        for (Map.Entry<ChangeSet, LiquibaseQualityCheckResult> resultEntry : results.entrySet()) {
            ChangeSet changeSet = resultEntry.getKey();
            List<LiquibaseRuleResult> ruleResults = resultEntry.getValue().getRuleResults();
            for (final LiquibaseRuleResult ruleResult : ruleResults) {
                if (ruleResult.hasRuleSucceeded()) {
                    continue;
                }

                for (RuleIteration ruleIteration : ruleResult.getExecutions()) {
                    // Only failed iterations that carry at least one message become changelog
                    // issues, so issuesCount can be lower than the number of failed iterations.
                    if (ruleIteration.isSuccess() || ruleIteration.getMessages().isEmpty()) {
                        continue;
                    }

                    ++issuesCount;

                    FormattedChangelogChecksIssue issue = new FormattedChangelogChecksIssue();
                    issue.changesetAuthor = changeSet.getAuthor();
                    issue.changesetId = changeSet.getId();
                    issue.changesetFilePath = changeSet.getFilePath();
                    issue.checkName = ruleResult.getRule().getName();

                    final SeverityEnum severityEnum = ruleResult.getRuleSeverity(sqlParserFailSeverity);
                    issue.checkSeverity = severityEnum.toString();
                    issue.checkReturnCode = severityEnum.getExitValue();
                    String shortName = ruleResult.getRuleShortName().replace("(", "").replace(")", "").trim();

                    // Severity is compared by getValue and only replaced when strictly higher, so
                    // among equal severities the first one seen is kept.
                    if (severityEnum.getValue() > maxSeverityEnum.get().getValue()) {
                        maxSeverityEnum.set(severityEnum);
                    }

                    shortName = shortName != null ? shortName.replace("(", "").replace(")", "").trim() : null;
                    issue.checkShortName = shortName;
                    issue.checkMessage = StringUtil.join(ruleIteration.getMessages(), ",");

                    checksResultModel.issues.add(issue);
                }
            }
        }
        return issuesCount;
    }

    private static int processDatabaseIssues(Map<DatabaseObject, LiquibaseQualityCheckResult> results,
                                             FormattedDatabaseChecksResultModel checksResultModel,
                                             AtomicReference<SeverityEnum> maxSeverityEnum,
                                             Integer sqlParserFailSeverity) {
        int issuesCount = 0;
        for (Map.Entry<DatabaseObject, LiquibaseQualityCheckResult> resultEntry : results.entrySet()) {
            DatabaseObject databaseObject = resultEntry.getKey();
            List<LiquibaseRuleResult> ruleResults = resultEntry.getValue().getRuleResults();
            for (final LiquibaseRuleResult ruleResult : ruleResults) {
                if (ruleResult.hasRuleSucceeded()) {
                    continue;
                }

                // Unlike the changelog path, every iteration of a failed rule is reported here,
                // including iterations that succeeded or have no messages.
                for (RuleIteration ruleIteration : ruleResult.getExecutions()) {
                    ++issuesCount;

                    FormattedDatabaseChecksIssue issue = new FormattedDatabaseChecksIssue();
                    issue.databaseObjectName = databaseObject.getName();
                    issue.databaseObjectType = databaseObject.getObjectTypeName();
                    issue.databaseObjectLocation = DatabaseObjectUtils.buildFullyQualifiedName(databaseObject);
                    issue.checkName = ruleResult.getRule().getName();

                    final SeverityEnum severityEnum = ruleResult.getRuleSeverity(sqlParserFailSeverity);
                    issue.checkSeverity = severityEnum.toString();
                    // In database output, the return code comes from the rule result itself rather
                    // than from severityEnum.getExitValue(), as the changelog path does.
                    issue.checkReturnCode = ruleResult.getRuleExitValue(sqlParserFailSeverity);
                    String shortName = ruleResult.getRuleShortName().replace("(", "").replace(")", "").trim();

                    if (severityEnum.getValue() > maxSeverityEnum.get().getValue()) {
                        maxSeverityEnum.set(severityEnum);
                    }

                    shortName = shortName != null ? shortName.replace("(", "").replace(")", "").trim() : null;
                    issue.checkShortName = shortName;
                    issue.checkMessage = StringUtil.join(ruleIteration.getMessages(), ",");

                    checksResultModel.issues.add(issue);
                }

            }
        }
        return issuesCount;
    }

    private static void processUnrecognizedChangelogRules(FormattedChangelogChecksResultModel checksResultModel,
                                                          CheckSettingsConfig config) {
        List<AbstractConfigurableRule> unrecognizedRules = config.getUnrecognizedRules();
        for (AbstractConfigurableRule unknownRule : unrecognizedRules) {
            final FormattedCheckUnrecognized unrecognized = new FormattedCheckUnrecognized();
            // Configurable unrecognized rules are cast to DynamicRule, so such a rule of any other
            // type throws ClassCastException. getId must be non-null for every unrecognized rule.
            if (unknownRule.isConfigurable()) {
                unrecognized.checkShortName = ((DynamicRule)unknownRule).getShortName();
                unrecognized.checkShortName = unrecognized.checkShortName != null ? unrecognized.checkShortName.replace("(", "").replace(")", "").trim() : null;
            }
            unrecognized.checkId = unknownRule.getId().toString();
            checksResultModel.unrecognizedChecks.add(unrecognized);
        }
    }

    private static void processUnrecognizedDatabaseRules(FormattedDatabaseChecksResultModel checksResultModel,
                                                         CheckSettingsConfig config) {
        List<AbstractConfigurableRule> unrecognizedRules = config.getUnrecognizedRules();
        for ( AbstractConfigurableRule unknownRule : unrecognizedRules ) {
            final FormattedCheckUnrecognized unrecognized = new FormattedCheckUnrecognized();
            if (unknownRule.isConfigurable()) {
                unrecognized.checkShortName = ((DynamicRule)unknownRule).getShortName();
                unrecognized.checkShortName = unrecognized.checkShortName != null ? unrecognized.checkShortName.replace("(", "").replace(")", "").trim() : null;
            }
            unrecognized.checkId = unknownRule.getId().toString();
            checksResultModel.unrecognizedChecks.add(unrecognized);
        }
    }

    private static void setParamValueInModel(FormattedCheckParameter parameter, DynamicRuleParameter p) {
        String param = p.getParameter();
        Field[] fields = FormattedCheckParameter.class.getFields();
        // A parameter matches a public field of FormattedCheckParameter when its name, with
        // underscores removed, equals the field name ignoring case. For example, "MAX_LENGTH"
        // becomes "MAXLENGTH" and matches a field named maxLength. Parameters with no matching
        // field are dropped without a log entry.
        Field field = Arrays.stream(fields).filter(f -> f.getName().equalsIgnoreCase(param.replace("_", ""))).findFirst().orElse(null);
        if (field != null) {
            try {
                // If the value cannot be assigned to the field, for example because the types
                // differ, the exception is logged as a warning and that parameter is left unset.
                field.set(parameter, p.getValue());
            } catch (Exception e) {
                Scope.getCurrentScope().getLog(ChecksRunCommandStep.class).warning("Unable to set parameter value for " + field.getName());
            }
        }
    }

    /**
     * Only changesets with at least one rule skipped because of unparseable SQL are kept, in input
     * order. The merge function never runs because keys come from a map.
     */
    private static Map<ChangeSet, LiquibaseQualityCheckResult> getUnparseableChangeSetResultsWithoutMessage(Map<ChangeSet, LiquibaseQualityCheckResult> results) {
        return results.entrySet().stream()
                .filter(e -> !e.getValue().getRuleNamesSkippedDueToUnparseableSql().isEmpty())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (x, y) -> y, LinkedHashMap::new));

    }

    private static Map<ChangeSet, LiquibaseQualityCheckResult> getUnlicensedChangeSetResults(Map<ChangeSet, LiquibaseQualityCheckResult> results,
                                                                                             List<RuleCombination> skippedBecauseOfLicenceRules) {
        // The filter does not look at the entry, so every changeset counts as unlicensed when at
        // least one rule was skipped for licence reasons, and none do when the list is empty.
        // LinkedHashMap keeps the input order.
        return results.entrySet().stream()
            .filter(e -> !skippedBecauseOfLicenceRules.isEmpty())
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (x,y) -> y, LinkedHashMap::new));
    }
}
