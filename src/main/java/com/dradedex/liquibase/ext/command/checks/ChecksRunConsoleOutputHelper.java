/*
 * Prints the results of a checks run to the command's output stream, copies the same data into the
 * report parameters, and returns the highest severity found among failing checks.
 * outputChecksResults is the entry point. It walks every checks-settings file named by the
 * changelog and database engine results and, for each file, prints issue summaries, validated
 * changesets and database objects, the checks that ran, and several groups of skipped checks, each
 * gated by the checks-output selection. Issue summaries go through outputChecksResultsSummary,
 * which raises a severity held in an AtomicReference shared across all calls. Skipped-check
 * listings are first grouped by rule name into CompiledResult maps, then formatted by
 * createSkippedMessage or createDatabaseSkippedMessage. Console text is written to the results
 * builder's stream, while license and hint lines go to the UI.
 */
package com.dradedex.liquibase.ext.command.checks;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.QuadConsumer;
import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.checks.config.model.BasicRule;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.checks.dynamic.CustomCheck;
import com.dradedex.liquibase.ext.checks.output.ChecksOutputUtil;
import com.dradedex.liquibase.ext.reports.checks.ChecksRunReportParameters;
import com.dradedex.liquibase.ext.reports.checks.DatabaseChecksRunInfo;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.api.SeverityEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;
import com.dradedex.liquibase.ext.rules.core.LiquibaseQualityCheckResult;
import com.dradedex.liquibase.ext.rules.core.LiquibaseRuleResult;
import com.dradedex.liquibase.ext.rules.core.RuleCombination;
import com.dradedex.liquibase.ext.rules.core.RuleIteration;
import com.dradedex.liquibase.ext.util.DatabaseObjectUtils;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.command.CommandResultsBuilder;
import liquibase.database.Database;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.license.LicenseService;
import liquibase.license.LicenseServiceFactory;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.DatabaseObject;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class ChecksRunConsoleOutputHelper {
    /**
     * A newline followed by 20 spaces, used as the wrap separator for "Message:" values. The label
     * "Message:            " is also 20 characters wide, so each wrapped continuation line starts
     * in the same column as the first line of the message text.
     */
    private static final String BREAK_STRING = "\n                    ";

    /**
     * Holds only static helpers; the private constructor keeps it from being instantiated.
     */
    private ChecksRunConsoleOutputHelper() {}

    /**
     * Either engine result may be null, and each section checks for that before using it. The
     * returned severity starts at INFO and only ever rises. IOException comes from writing to the
     * results builder's output stream. checksRunReportParameters must not be null, because it is
     * written to before any null check.
     */
    public static SeverityEnum outputChecksResults(CommandResultsBuilder resultsBuilder,
                                                   EngineResults<ChangeSet> results,
                                                   EngineResults<DatabaseObject> databaseResults,
                                                   LazyDatabaseSnapshot lazyDatabaseSnapshot,
                                                   String url,
                                                   boolean verbose,
                                                   List<AbstractLiquibaseRule> rulesInSystem,
                                                   boolean scopeContainsDatabase,
                                                   LinkedHashSet<ChecksOutput> checksOutputs,
                                                   Integer sqlParserFailSeverity,
                                                   ChecksRunReportParameters checksRunReportParameters,
                                                   List<String> checksInChain,
                                                   CheckSettingsConfig checkSettingsConfig) throws IOException {
        // The holder is passed by reference to the summary and calculation helpers, so each of
        // them can raise the one shared maximum. If nothing fails, INFO is returned unchanged.
        AtomicReference<SeverityEnum> maxSeverityEnum = new AtomicReference<>(SeverityEnum.INFO);
        LicenseService licenseService = Scope.getCurrentScope().getSingleton(LicenseServiceFactory.class).getLicenseService();
        // Read once, before any output is written. A negative value makes the method print the
        // license info to the UI after all results have been printed.
        int daysTilExpiration = licenseService.daysTilExpiration();
        int totalTriggerCount = 0;
        // The LinkedHashSet merges the file names from both scopes in first-seen order and drops
        // duplicates. For example, a settings file used by both changelog and database checks gets
        // a single header and a single pass of the loop.
        LinkedHashSet<String> checksSettingsConfigFilenames = results == null ? new LinkedHashSet<>() : results.getAllChecksSettingsConfigFilenames();
        checksSettingsConfigFilenames.addAll(databaseResults == null ? new LinkedHashSet<>() : databaseResults.getAllChecksSettingsConfigFilenames());
        // The report receives the same ordered list of file names that drives the loop.
        checksRunReportParameters.getOperationInfo().setChecksSettingsFiles(new ArrayList<>(checksSettingsConfigFilenames));
        for (String checkSettingsConfigFilename : checksSettingsConfigFilenames) {
            sendMessage(resultsBuilder, "Checks-settings File:      " + checkSettingsConfigFilename + System.lineSeparator() +
                    "=====================================================================================" + System.lineSeparator());
            // This "No checks were executed" case needs both engine results to be non-null and a
            // valid Pro license. The executed and license-skipped rule lists are filtered by the
            // current file, but the missing-script and disabled-custom-check lists are not. When
            // the case matches, a status code of 0 is recorded and continue skips every other
            // section for this file.
            if (results != null && results.getExecutedRules(checkSettingsConfigFilename).isEmpty() && databaseResults != null && databaseResults.getExecutedRules(checkSettingsConfigFilename).isEmpty() && databaseResults.getSkippedBecauseOfLicenceRules(checkSettingsConfigFilename).isEmpty() && results.getSkippedMissingScriptChecks().isEmpty() && databaseResults.getSkippedMissingScriptChecks().isEmpty() && results.getSkippedDisabledCustomChecks().isEmpty() && databaseResults.getSkippedDisabledCustomChecks().isEmpty() && LicenseServiceUtils.isProLicenseValid()) {
                String message = "\nWarning:  No checks were executed\n" +
                        "Changesets Validated:  None\n" +
                        "Checks run against each changeset:  None\n\n";
                Scope.getCurrentScope().getLog(ChecksRunCommandStep.class).severe(message);
                sendMessage(resultsBuilder, message);
                resultsBuilder.addResult("statusCode", 0);
                continue;
            }

            // The issue summaries are the only place inside the loop where the maximum severity is
            // raised. Both calls are skipped when checks-output hides issues, which is why the
            // severity is computed again after the loop.
            if (results != null && ChecksOutput.shouldDisplayIssues(checksOutputs)) {
                totalTriggerCount += outputChangelogChecksResultsSummary(results.getResults(), resultsBuilder, maxSeverityEnum, checksOutputs, sqlParserFailSeverity, checksRunReportParameters, checkSettingsConfigFilename, checksInChain, checkSettingsConfig);
            }
            if (databaseResults != null && ChecksOutput.shouldDisplayIssues(checksOutputs)) {
                totalTriggerCount += outputDatabaseChecksResultsSummary(databaseResults.getResults(), resultsBuilder, maxSeverityEnum, checksOutputs, sqlParserFailSeverity, checksRunReportParameters, checkSettingsConfigFilename, checksInChain, checkSettingsConfig);
            }
            // totalTriggerCount keeps growing across files and is written again on each pass, so
            // after the last file the report holds the sum for all files.
            checksRunReportParameters.getOperationInfo().setChecksTriggered(totalTriggerCount);

            // The changeset list needs a valid Pro license, but the database object list below
            // depends only on the scope.
            boolean proLicenseValid = LicenseServiceUtils.isProLicenseValid();
            if (proLicenseValid && results != null && (checksOutputs.contains(ChecksOutput.all) || checksOutputs.contains(ChecksOutput.validated))) {
                outputChangesetsValidatedList(results.getResults(), resultsBuilder);
            }
            if (scopeContainsDatabase && (checksOutputs.contains(ChecksOutput.all) || checksOutputs.contains(ChecksOutput.validated))) {
                outputDatabaseObjectsValidatedList(lazyDatabaseSnapshot, verbose, resultsBuilder, checksRunReportParameters);
            }

            if (results != null && (checksOutputs.contains(ChecksOutput.all) || checksOutputs.contains(ChecksOutput.checksrun))) {
                // All executed rules are passed here; printListOfChecksWithInlineShortNames keeps
                // only those from the current settings file. Each printed rule line is also
                // appended to the changelog report's checks-run list.
                printListOfChecksWithInlineShortNames(new ArrayList<>(results.getExecutedRules()), resultsBuilder, "Checks run against each changeset:", checksInChain, rulesInSystem, msg -> checksRunReportParameters.getChangelogChecksRunInfo().getChecksRun().add(msg), checkSettingsConfigFilename, ScopeEnum.CHANGELOG);
            }
            if (databaseResults != null && scopeContainsDatabase && (checksOutputs.contains(ChecksOutput.all) || checksOutputs.contains(ChecksOutput.checksrun))) {
                printListOfChecksWithInlineShortNames(new ArrayList<>(databaseResults.getExecutedRules()), resultsBuilder, String.format("Checks run against database %s:", url), checksInChain, rulesInSystem, msg -> checksRunReportParameters.getDatabaseChecksRunInfo().getChecksRun().add(msg), checkSettingsConfigFilename, ScopeEnum.DATABASE);
            }

            // The sqlparserfails section is printed only when there are changelog results. Each
            // changeset line is recorded in the report's list of checks skipped for unparseable
            // SQL.
            if (results != null && !results.getResults().isEmpty() && (checksOutputs.contains(ChecksOutput.all) || checksOutputs.contains(ChecksOutput.sqlparserfails))) {
                printChangeSetsWithSkippedChecks(resultsBuilder, results.getResults(), msg -> checksRunReportParameters.getChangelogChecksRunInfo().getChecksSkippedSqlParse().add(msg), checkSettingsConfigFilename);
            }
            // The license-skipped lists are printed whatever checks-output says. Because they pass
            // a null callback, they never reach the report.
            if (results != null) {
                printListOfChecksWithInlineShortNames(results.getSkippedBecauseOfLicenceRules(), resultsBuilder, "Changelog Checks Skipped, No Pro License Found:", checksInChain, rulesInSystem, null, checkSettingsConfigFilename, ScopeEnum.CHANGELOG);
            }
            if (databaseResults != null) {
                printListOfChecksWithInlineShortNames(databaseResults.getSkippedBecauseOfLicenceRules(), resultsBuilder, "Database Checks Skipped Due to Missing License:", checksInChain, rulesInSystem, null, checkSettingsConfigFilename, ScopeEnum.DATABASE);
            }
            // Lines for unsupported changeset types are printed only under the all or
            // skippedchecks outputs, and the report records them as well.
            if (results != null && (checksOutputs.contains(ChecksOutput.all) || checksOutputs.contains(ChecksOutput.skippedchecks))) {
                printChangeSetsWithInvalidChangesetTypeFailures(resultsBuilder, results.getResults(), verbose, msg -> checksRunReportParameters.getChangelogChecksRunInfo().getChecksSkippedUnsupportedType().add(msg), checkSettingsConfigFilename);
            }
            if (results != null && (checksOutputs.contains(ChecksOutput.all) || checksOutputs.contains(ChecksOutput.nonapplicablechecks))) {
                // The same callback target is used by the database non-applicable listing below,
                // so both scopes feed the changelog report's unsupported-type list.
                printChangeSetsWithNonApplicableChangesetTypeFailures(resultsBuilder, results.getResults(), verbose, msg -> checksRunReportParameters.getChangelogChecksRunInfo().getChecksSkippedUnsupportedType().add(msg), checkSettingsConfigFilename);
                printChangesetsWithDisabledCustomChecks(resultsBuilder, results.getResults(), verbose, checkSettingsConfigFilename);
            }
            if (results != null) {
                // The warnings about missing scripts and script errors appear whenever changelog
                // results exist, whatever the checks-output selection.
                printChangesetsWithoutScript(resultsBuilder, results.getResults(), verbose, checkSettingsConfigFilename);
                printChangelogScriptsWithErrors(resultsBuilder, results.getResults(), verbose, checkSettingsConfigFilename);
            }

            // The database skip listings also need the scope to include the database. Only the
            // non-applicable listing passes a report callback.
            if (databaseResults != null && scopeContainsDatabase && (checksOutputs.contains(ChecksOutput.all) || checksOutputs.contains(ChecksOutput.nonapplicablechecks))) {
                printDatabaseObjectsWithNonApplicableChangesetTypeFailures(resultsBuilder, databaseResults.getResults(), verbose, msg -> checksRunReportParameters.getChangelogChecksRunInfo().getChecksSkippedUnsupportedType().add(msg), checkSettingsConfigFilename);
                printDatabaseObjectsDisabledCustomChecks(resultsBuilder, databaseResults.getResults(), verbose, checkSettingsConfigFilename);
                printDatabaseObjectsWithoutScript(resultsBuilder, databaseResults.getResults(), verbose, checkSettingsConfigFilename);
                printDatabaseScriptsWithErrors(resultsBuilder, databaseResults.getResults(), verbose, checkSettingsConfigFilename);
            }
            // The keys of this map are chained checks, and each key lists the member checks that
            // caused the chain to be skipped.
            if (results != null && !results.getSkippedBecauseOfScope().isEmpty()) {
                String headerMessage = "Changelog Chained checks skipped because one or more checks was not in scope";
                printListOfChecksSkippedBecauseOfScope(results.getSkippedBecauseOfScope(), resultsBuilder, headerMessage);
            }
            if (databaseResults != null && !databaseResults.getSkippedBecauseOfScope().isEmpty()) {
                String headerMessage = "Database Chained checks skipped because one or more checks was not in scope";
                printListOfChecksSkippedBecauseOfScope(databaseResults.getSkippedBecauseOfScope(), resultsBuilder, headerMessage);
            }
        }

        // Outside this branch, the highest severity is raised only inside the issue summaries, and
        // only for the settings file being printed. When no checks-settings file name was
        // collected, the loop above never runs, and when checks-output hides issues the summaries
        // are skipped. The severity is then computed here over all results, without printing
        // anything.
        if (checksSettingsConfigFilenames.isEmpty() || !ChecksOutput.shouldDisplayIssues(checksOutputs)) {
            if (results != null) {
                calculateMaxSeverity(results.getResults(), maxSeverityEnum, sqlParserFailSeverity, checksInChain);
            }
            if (databaseResults != null) {
                calculateMaxSeverity(databaseResults.getResults(), maxSeverityEnum, sqlParserFailSeverity, checksInChain);
            }
        }

        // The license info is sent to the UI rather than to the command output stream, so it is
        // not part of the captured results text.
        if (daysTilExpiration < 0) {
            sendMessageToUi(licenseService.getLicenseInfo());
        }
        // Both hints are always sent, whatever the checks-output selection or the severity found.
        sendMessageToUi("INFO: Customize this output with the 'checks-output' property. See list of options with 'liquibase checks run --help' or https://docs.ralvizo.com/policy-checks");
        sendMessageToUi("INFO: The return code of all SQL Parser failures can be customized by setting the --sql-parser-fail-severity/LIQUIBASE_COMMAND_CHECKS_RUN_SQL_PARSER_FAIL_SEVERITY property, including setting it to '0' to prevent job interruptions. Learn more at https://docs.ralvizo.com/policy-checks");
        return maxSeverityEnum.get();
    }

    /**
     * Applies the same failure selection as outputChecksResultsSummary but prints nothing and does
     * not filter by settings file, so every failing iteration in every file counts. For example,
     * if the first failure rates above INFO it replaces INFO, and a later, lower failure leaves
     * the higher value in place.
     */
    private static <T> void calculateMaxSeverity(LinkedHashMap<T, LiquibaseQualityCheckResult> results, AtomicReference<SeverityEnum> maxSeverityEnum, Integer sqlParserFailSeverity, List<String> checksInChain) {
        for (Map.Entry<T, LiquibaseQualityCheckResult> resultEntry : results.entrySet()) {
            List<LiquibaseRuleResult> ruleResults = resultEntry.getValue().getRuleResults();

            for (LiquibaseRuleResult ruleResult : ruleResults) {
                // Members of a chain are left out here. They show up through their chain instead
                // of contributing severity on their own.
                if (!ruleResult.hasRuleSucceeded() && !ChecksRunJsonOutputHelper.isPartOfAChain(ruleResult.getRuleShortName(false), checksInChain)) {
                    for (RuleIteration ruleIteration : ruleResult.getExecutions()) {
                        if (isSkippable(ruleIteration)) {
                            continue;
                        }
                        // The severity belongs to the rule result, with sqlParserFailSeverity
                        // passed through, so each non-skippable iteration of the same rule yields
                        // the same value.
                        SeverityEnum severityEnum = ruleResult.getRuleSeverity(sqlParserFailSeverity);
                        if (severityEnum.getValue() > maxSeverityEnum.get().getValue()) {
                            maxSeverityEnum.set(severityEnum);
                        }
                    }
                }
            }
        }
    }

    /**
     * An iteration is skipped if it succeeded, has no messages, or failed only because the object
     * type does not apply. Such iterations never raise severity and are never printed as issues.
     */
    private static boolean isSkippable(RuleIteration ruleIteration) {
        return ruleIteration.isSuccess() ||
                ruleIteration.getMessages().isEmpty() ||
                ruleIteration.getFailureReason() == RuleIteration.FailureReason.OBJECT_TYPE_NOT_APPLICABLE;
    }

    /**
     * Output format: one block per chained check, showing its name and short name, its
     * LOGIC_CONDITIONAL value, and the skipped member short names joined with commas and no
     * spaces. An empty map prints nothing.
     */
    private static void printListOfChecksSkippedBecauseOfScope(Map<AbstractConfigurableRule, List<AbstractConfigurableRule>> skippedBecauseOfScope, CommandResultsBuilder resultsBuilder, String headerMessage) throws IOException {
        if (skippedBecauseOfScope.isEmpty()) {
            return;
        }

        StringBuilder checksSkippedMessage = new StringBuilder(headerMessage);
        checksSkippedMessage.append(System.lineSeparator());
        for (Map.Entry<AbstractConfigurableRule, List<AbstractConfigurableRule>> skippedRule : skippedBecauseOfScope.entrySet()) {
            StringBuilder skippedRuleMessage = new StringBuilder();

            skippedRuleMessage.append("  ");
            skippedRuleMessage.append(skippedRule.getKey().getName());
            skippedRuleMessage.append(" (Short names: ");
            skippedRuleMessage.append(skippedRule.getKey().getShortName());
            skippedRuleMessage.append(")");
            skippedRuleMessage.append(System.lineSeparator());

            skippedRuleMessage.append("    Logic conditional:  ");
            // The cast requires every key to be a DynamicRule, because the conditional is read
            // from that type's parameters.
            skippedRuleMessage.append(((DynamicRule) skippedRule.getKey()).getParameter(DynamicRuleParameterEnum.LOGIC_CONDITIONAL).getValue());
            skippedRuleMessage.append(System.lineSeparator());

            skippedRuleMessage.append("    Skipped checks:  ");

            // The short names keep the order of the list held for this chain.
            List<String> skippedRuleNames = skippedRule.getValue().stream()
                    .map(AbstractConfigurableRule::getShortName)
                    .collect(Collectors.toList());

            skippedRuleMessage.append(StringUtils.join(skippedRuleNames, ","));

            checksSkippedMessage.append(skippedRuleMessage);
        }
        checksSkippedMessage.append(System.lineSeparator());
        // One blank line is added after the whole block. This method has no report callback.
        sendMessage(resultsBuilder, checksSkippedMessage + System.lineSeparator());

    }

    /**
     * Only rules from the given settings file are kept, chain members are dropped, and custom
     * checks that are out of scope or did not really run are removed. The rest are grouped by rule
     * name in a TreeMap, so names print in alphabetical order, and each name lists all its short
     * names. An empty input prints nothing, but a non-empty input whose entries are all filtered
     * out still prints the header on its own.
     */
    private static void printListOfChecksWithInlineShortNames(List<RuleCombination> executedRules, CommandResultsBuilder resultsBuilder, String headerMessage, List<String> checksInChains, List<AbstractLiquibaseRule> rulesInSystem, Consumer<String> messageCallback, String checkSettingsConfigFilename, ScopeEnum scope) throws IOException {
        if (!executedRules.isEmpty()) {

            // Several configured instances of one rule fall into the same group. For example, two
            // instances with short names a and b print as "(Short names: a, b)".
            Map<String, List<String>> collectedRules = executedRules.stream()
                    .filter(rc -> rc.configurableRule.getFileInfo().getFilename().equals(checkSettingsConfigFilename))
                    .filter(rc -> !ChecksRunJsonOutputHelper.isPartOfAChain(rc.configurableRule.getShortName(), checksInChains))
                    .filter(rc -> hasCustomCheckFailures(scope, rc))
                    .collect(Collectors.groupingBy(ruleCombination -> ruleCombination.rule.getName(),
                            TreeMap::new,
                            Collectors.mapping(ruleCombination -> {
                                        return ruleCombination.configurableRule.getShortName(rulesInSystem);
                                    },
                                    Collectors.toList())));
            StringBuilder checksRanMessage = new StringBuilder(headerMessage);
            checksRanMessage.append(System.lineSeparator());
            for (Map.Entry<String, List<String>> executedRule : collectedRules.entrySet()) {
                StringBuilder ranMessage = new StringBuilder();

                ranMessage.append("  ");
                ranMessage.append(executedRule.getKey());
                ranMessage.append(" (Short names: ");
                ranMessage.append(StringUtil.join(executedRule.getValue(), ", "));
                ranMessage.append(")");
                ranMessage.append(System.lineSeparator());

                // Each rule line is passed to the callback before it is added to the console
                // block, so the report gets exactly the same text.
                if (messageCallback != null) {
                    messageCallback.accept(ranMessage.toString());
                }
                checksRanMessage.append(ranMessage);
            }
            sendMessage(resultsBuilder, checksRanMessage + System.lineSeparator());
        }
    }

    /**
     * Returns true for every rule that is not a CustomCheck. For a custom check, the configured
     * scope must match the scope being listed. In DATABASE scope, no database result of the rule
     * may show a missing script or a disabled-scripts failure. In changelog scope, the second
     * condition is treated as met.
     */
    private static boolean hasCustomCheckFailures(ScopeEnum scope, RuleCombination ruleCombination) {
        if (ruleCombination.getRule() instanceof CustomCheck) {
            boolean correctScope = CustomCheck.isCorrectChecksScope((DynamicRule) ruleCombination.getConfigurableRule(), scope);

            boolean actuallyRan = true;
            if (scope == ScopeEnum.DATABASE) {
                actuallyRan = ruleCombination.getRule().getDatabaseResults().values().stream()
                        .noneMatch(liquibaseRuleResult -> liquibaseRuleResult.hasScriptMissingFailures() || liquibaseRuleResult.hasCustomScriptsDisabledFailures());
            }

            return correctScope && actuallyRan;
        }
        return true;
    }

    /**
     * Changesets are grouped by file path with a plain groupingBy, so the order of the file-path
     * blocks is not fixed. Inside each block, changesets keep the encounter order of the results
     * map. The output does not depend on the current settings file.
     */
    private static void outputChangesetsValidatedList(
            LinkedHashMap<ChangeSet, LiquibaseQualityCheckResult> results,
            CommandResultsBuilder resultsBuilder) throws IOException {
        if (results == null || results.isEmpty()) {
            return;
        }

        Map<String, List<ChangeSet>> changeSetResultsGroupedByFilepath = results.entrySet().stream().collect(
                Collectors.groupingBy(changeSet -> changeSet.getKey().getFilePath(),
                        Collectors.mapping(Map.Entry::getKey, Collectors.toList())));

        for (Map.Entry<String, List<ChangeSet>> changeSetResults : changeSetResultsGroupedByFilepath.entrySet()) {
            String changeSetFilepath = changeSetResults.getKey();

            StringBuilder changeSetsValidatedMessage = new StringBuilder("Changesets Validated: in " + changeSetFilepath + System.lineSeparator());
            for (ChangeSet changeSet : changeSetResults.getValue()) {
                changeSetsValidatedMessage.append("  ID: ");
                changeSetsValidatedMessage.append(changeSet.getId());
                changeSetsValidatedMessage.append("; Author: ");
                changeSetsValidatedMessage.append(changeSet.getAuthor());
                changeSetsValidatedMessage.append(System.lineSeparator());
            }
            sendMessage(resultsBuilder, changeSetsValidatedMessage + System.lineSeparator());
        }
    }

    /**
     * Only changesets with at least one rule skipped for unparseable SQL are listed, grouped by
     * file path. The "Skipped by" names, however, are filtered to the current settings file. So a
     * changeset whose skipping rules all come from another file still gets a line, with nothing
     * after "Skipped by:".
     */
    private static void printChangeSetsWithSkippedChecks(CommandResultsBuilder resultsBuilder,
                                                         LinkedHashMap<ChangeSet, LiquibaseQualityCheckResult> results,
                                                         Consumer<String> messageCallback,
                                                         String checkSettingsConfigFilename) throws IOException {
        if (results == null || results.isEmpty()) {
            return;
        }

        Map<String, List<Map.Entry<ChangeSet, LiquibaseQualityCheckResult>>> unparseableChangesetsGroupedByFilePath = results.entrySet().stream()
                .filter(e -> !e.getValue().getRuleNamesSkippedDueToUnparseableSql().isEmpty())
                .collect(Collectors.groupingBy(changeSet -> changeSet.getKey().getFilePath()));

        for (Map.Entry<String, List<Map.Entry<ChangeSet, LiquibaseQualityCheckResult>>> unparseableChangesetGroupedByFilepath :
                unparseableChangesetsGroupedByFilePath.entrySet()) {

            String changeSetFilepath = unparseableChangesetGroupedByFilepath.getKey();

            StringBuilder changeSetsValidatedMessage = new StringBuilder("Changeset SQL not parsed in " + changeSetFilepath + " (please review them directly):" + System.lineSeparator());

            for (Map.Entry<ChangeSet, LiquibaseQualityCheckResult> changeSetResult : unparseableChangesetGroupedByFilepath.getValue()) {
                String changeSetId = changeSetResult.getKey().getId();
                String changeSetAuthor = changeSetResult.getKey().getAuthor();

                List<String> skippedRules = changeSetResult.getValue().getRulesSkippedDueToUnparseableSql().stream()
                        .filter(lrr -> lrr.getConfigurableRule().getFileInfo().getFilename().equals(checkSettingsConfigFilename))
                        .map(liquibaseRuleResult -> liquibaseRuleResult.getRuleShortName(false))
                        .collect(Collectors.toList());

                StringBuilder message = new StringBuilder();
                message.append("  ID: ");
                message.append(changeSetId);
                message.append("; Author: ");
                message.append(changeSetAuthor);
                message.append(" - Skipped by: ");
                message.append(StringUtil.join(skippedRules, ", "));
                message.append(System.lineSeparator());

                changeSetsValidatedMessage.append(message);
                // The report receives each changeset line separately, while the console receives
                // one block per file path.
                if (messageCallback != null) {
                    messageCallback.accept(message.toString());
                }
            }
            sendMessage(resultsBuilder, changeSetsValidatedMessage + System.lineSeparator());
        }
    }

    /**
     * Collects, for one rule name, the distinct short names and the distinct entities (changesets
     * or database objects) it applies to. LinkedHashSets keep the order of first insertion and
     * ignore repeats.
     */
    private static class CompiledResult<T> {
        public Set<String> shortnames;
        public Set<T> entities;

        public CompiledResult(Set<String> shortnames, Set<T> entities) {
            this.shortnames = shortnames;
            this.entities = entities;
        }

        //Not static because T change
        public void compileResult(LiquibaseRuleResult ruleResult, Map<String, CompiledResult<T>> compiledResults, T changeSet) {
            String ruleName = ruleResult.getRule().getName();
            String ruleShortName = ruleResult.getRuleShortName(false);

            if (compiledResults.containsKey(ruleName)) {
                CompiledResult compiledResult = compiledResults.get(ruleName);
                compiledResult.entities.add(changeSet);
                compiledResult.shortnames.add(ruleShortName);
            } else {
                LinkedHashSet<String> shortnames = new LinkedHashSet<>();
                shortnames.add(ruleShortName);
                LinkedHashSet<T> changeSets = new LinkedHashSet<>();
                changeSets.add(changeSet);

                compiledResults.put(ruleName, new CompiledResult<>(shortnames, changeSets));
            }
        }
    }

    /**
     * Collects results flagged for invalid changelog file types under their rule name in a
     * TreeMap, so rules print alphabetically. Nothing is printed when no result qualifies.
     */
    private static void printChangeSetsWithInvalidChangesetTypeFailures(CommandResultsBuilder resultsBuilder,
                                                                        LinkedHashMap<ChangeSet, LiquibaseQualityCheckResult> results,
                                                                        boolean verbose, Consumer<String> messageCallback, String checkSettingsConfigFilename) throws IOException {
        if (results == null || results.isEmpty()) {
            return;
        }

        Map<String, CompiledResult<ChangeSet>> compiledResults = new TreeMap<>();
        for (Map.Entry<ChangeSet, LiquibaseQualityCheckResult> changeSetEntry : results.entrySet()) {
            ChangeSet changeSet = changeSetEntry.getKey();

            LiquibaseQualityCheckResult liquibaseQualityCheckResult = changeSetEntry.getValue();

            List<LiquibaseRuleResult> invalidChangelogFileTypeFailures = liquibaseQualityCheckResult.getInvalidChangesetFileTypeFailures();

            for (LiquibaseRuleResult invalidChangelogFileTypeFailure : invalidChangelogFileTypeFailures) {
                // If the rule, its file info or its filename is null, the exception is swallowed
                // and the result is kept. Such results therefore count as belonging to every
                // settings file, whereas isInSameFile rejects them.
                try {
                    if (!invalidChangelogFileTypeFailure.getConfigurableRule().getFileInfo().getFilename().equals(checkSettingsConfigFilename)) {
                        continue;
                    }
                } catch (NullPointerException e) {
                }
                if (invalidChangelogFileTypeFailure.hasInvalidChangelogFileTypeFailures()) {
                    compileResult(invalidChangelogFileTypeFailure, compiledResults, changeSet);
                }
            }
        }
        if (compiledResults.isEmpty()) {
            return;
        }
        // Without verbose, at most three changesets are shown per rule. With verbose,
        // Integer.MAX_VALUE removes the cap in practice.
        final int maxNumberOfChangesetsToPrint = verbose ? Integer.MAX_VALUE : 3;

        StringBuilder sb = new StringBuilder("Changelog Checks Skipped Due to unsupported changeset type for this check:" + System.lineSeparator());
        createSkippedMessage(resultsBuilder, messageCallback, compiledResults, maxNumberOfChangesetsToPrint, sb);
    }

    /**
     * Merges one rule result into the map under its full rule name. For example, results of the
     * same rule with short names a and b on changeset c1, reported twice, give shortnames {a, b}
     * and entities {c1}.
     */
    private static void compileResult(LiquibaseRuleResult ruleResult, Map<String, CompiledResult<ChangeSet>> compiledResults, ChangeSet changeSet) {
        String ruleName = ruleResult.getRule().getName();
        String ruleShortName = ruleResult.getRuleShortName(false);

        if (compiledResults.containsKey(ruleName)) {
            CompiledResult<ChangeSet> compiledResult = compiledResults.get(ruleName);
            compiledResult.shortnames.add(ruleShortName);
            compiledResult.entities.add(changeSet);
        } else {
            LinkedHashSet<String> shortnames = new LinkedHashSet<>();
            shortnames.add(ruleShortName);
            LinkedHashSet<ChangeSet> changeSets = new LinkedHashSet<>();
            changeSets.add(changeSet);

            compiledResults.put(ruleName, new CompiledResult<>(shortnames, changeSets));
        }
    }

    /**
     * This overload does the same for database objects, so the database listings group the same
     * way as the changelog ones.
     */
    private static void compileResult(LiquibaseRuleResult ruleResult, Map<String, CompiledResult<DatabaseObject>> compiledResults, DatabaseObject databaseObject) {
        String ruleName = ruleResult.getRule().getName();
        String ruleShortName = ruleResult.getRuleShortName(false);

        if (compiledResults.containsKey(ruleName)) {
            CompiledResult<DatabaseObject> compiledResult = compiledResults.get(ruleName);
            compiledResult.entities.add(databaseObject);
            compiledResult.shortnames.add(ruleShortName);
        } else {
            LinkedHashSet<String> shortnames = new LinkedHashSet<>();
            shortnames.add(ruleShortName);
            LinkedHashSet<DatabaseObject> changeSets = new LinkedHashSet<>();
            changeSets.add(databaseObject);

            compiledResults.put(ruleName, new CompiledResult<>(shortnames, changeSets));
        }
    }


    /**
     * Only chained DynamicRules from this settings file are considered, and only when their first
     * execution failed because the object type does not apply. Reading get(0) requires at least
     * one execution. Per changeset, only the first matching rule result is recorded, so a
     * changeset skipped by two chains is listed under only one of them.
     */
    private static void printChangeSetsWithNonApplicableChangesetTypeFailures(CommandResultsBuilder resultsBuilder,
                                                                              LinkedHashMap<ChangeSet, LiquibaseQualityCheckResult> results,
                                                                              boolean verbose,
                                                                              Consumer<String> messageCallback,
                                                                              String checkSettingsConfigFilename
    ) throws IOException {
        if (results == null || results.isEmpty()) {
            return;
        }

        Map<String, CompiledResult<ChangeSet>> compiledResults = new TreeMap<>();
        for (Map.Entry<ChangeSet, LiquibaseQualityCheckResult> changeSetEntry : results.entrySet()) {
            ChangeSet changeSet = changeSetEntry.getKey();

            LiquibaseQualityCheckResult liquibaseQualityCheckResult = changeSetEntry.getValue();

            // The filters run in order, so the cast in the isChained filter only ever sees
            // DynamicRule configurations.
            List<LiquibaseRuleResult> nonApplicables = liquibaseQualityCheckResult.getRuleResults().stream()
                    .filter(rr -> rr.getConfigurableRule() instanceof DynamicRule)
                    .filter(rr -> isInSameFile(rr, checkSettingsConfigFilename))
                    .filter(rr -> ((DynamicRule) rr.getConfigurableRule()).isChained())
                    .filter(rr -> rr.getExecutions().get(0).getFailureReason() == RuleIteration.FailureReason.OBJECT_TYPE_NOT_APPLICABLE)
                    .collect(Collectors.toList());

            if (!nonApplicables.isEmpty()) {
                LiquibaseRuleResult nonApplicable = nonApplicables.get(0);
                compileResult(nonApplicable, compiledResults, changeSet);
            }
        }
        if (compiledResults.isEmpty()) {
            return;
        }

        final int maxNumberOfChangesetsToPrint = verbose ? Integer.MAX_VALUE : 3;

        StringBuilder sb = new StringBuilder("Changelog Checks Skipped Due to unsupported changeset type(s) for this check:" + System.lineSeparator());
        createSkippedMessage(resultsBuilder, messageCallback, compiledResults, maxNumberOfChangesetsToPrint, sb);
    }

    /**
     * A custom check is listed when any of its executions has the SCRIPT_NOT_FOUND reason. With a
     * null callback these lines stay out of the report. This method and the next two differ only
     * in the failure reason they match and the header text.
     */
    private static void printChangesetsWithoutScript(CommandResultsBuilder resultsBuilder, LinkedHashMap<ChangeSet, LiquibaseQualityCheckResult> results, boolean verbose, String checkSettingsConfigFilename) throws IOException {
        if (results != null && !results.isEmpty()) {
            Map<String, CompiledResult<ChangeSet>> compiledResults = new TreeMap<>();
            for (Map.Entry<ChangeSet, LiquibaseQualityCheckResult> entry : results.entrySet()) {
                entry.getValue().getRuleResults().stream()
                        .filter(ruleResult -> ruleResult.getConfigurableRule() instanceof DynamicRule)
                        .filter(ruleResult -> isInSameFile(ruleResult, checkSettingsConfigFilename))
                        .filter(ruleResult -> ruleResult.getExecutions().stream().anyMatch(execution -> execution.getFailureReason() == RuleIteration.FailureReason.SCRIPT_NOT_FOUND))
                        .forEach(nonApplicable -> compileResult(nonApplicable, compiledResults, entry.getKey()));
            }

            if (!compiledResults.isEmpty()) {
                StringBuilder sb = new StringBuilder(String.format("WARNING: The following enabled custom changelog checks were not run because the script could not be found or they contain SCRIPT_PATH not valid to 'checks-scripts-path' property: %n"));
                createSkippedMessage(resultsBuilder, null, compiledResults, verbose ? Integer.MAX_VALUE : 3, sb);
            }
        }
    }

    /**
     * Matches SCRIPT_HAS_ERROR in any execution, and uses the same three-item cap unless verbose
     * is set.
     */
    private static void printChangelogScriptsWithErrors(CommandResultsBuilder resultsBuilder, LinkedHashMap<ChangeSet, LiquibaseQualityCheckResult> results, boolean verbose, String checkSettingsConfigFilename) throws IOException {
        if (results != null && !results.isEmpty()) {
            Map<String, CompiledResult<ChangeSet>> compiledResults = new TreeMap<>();
            for (Map.Entry<ChangeSet, LiquibaseQualityCheckResult> entry : results.entrySet()) {
                entry.getValue().getRuleResults().stream()
                        .filter(ruleResult -> ruleResult.getConfigurableRule() instanceof DynamicRule)
                        .filter(ruleResult -> isInSameFile(ruleResult, checkSettingsConfigFilename))
                        .filter(ruleResult -> ruleResult.getExecutions().stream().anyMatch(execution -> execution.getFailureReason() == RuleIteration.FailureReason.SCRIPT_HAS_ERROR))
                        .forEach(nonApplicable -> compileResult(nonApplicable, compiledResults, entry.getKey()));
            }

            if (!compiledResults.isEmpty()) {
                StringBuilder sb = new StringBuilder(String.format("WARNING: The following enabled custom changelog checks were not run because the script had errors:%n"));
                createSkippedMessage(resultsBuilder, null, compiledResults, verbose ? Integer.MAX_VALUE : 3, sb);
            }
        }
    }

    /**
     * Matches CUSTOM_CHECKS_DISABLED in any execution. The header does not say which scope it is
     * about, and the database variant below uses the same text.
     */
    private static void printChangesetsWithDisabledCustomChecks(CommandResultsBuilder resultsBuilder, LinkedHashMap<ChangeSet, LiquibaseQualityCheckResult> results, boolean verbose, String checkSettingsConfigFilename) throws IOException {
        if (results != null && !results.isEmpty()) {
            Map<String, CompiledResult<ChangeSet>> compiledResults = new TreeMap<>();
            for (Map.Entry<ChangeSet, LiquibaseQualityCheckResult> entry : results.entrySet()) {
                entry.getValue().getRuleResults().stream()
                        .filter(ruleResult -> ruleResult.getConfigurableRule() instanceof DynamicRule)
                        .filter(ruleResult -> isInSameFile(ruleResult, checkSettingsConfigFilename))
                        .filter(ruleResult -> ruleResult.getExecutions().stream().anyMatch(execution -> execution.getFailureReason() == RuleIteration.FailureReason.CUSTOM_CHECKS_DISABLED))
                        .forEach(nonApplicable -> compileResult(nonApplicable, compiledResults, entry.getKey()));
            }

            if (!compiledResults.isEmpty()) {
                StringBuilder sb = new StringBuilder("WARNING: The following enabled custom checks were not run because --checks-scripts-enabled must be set to 'true':\n");
                createSkippedMessage(resultsBuilder, null, compiledResults, verbose ? Integer.MAX_VALUE : 3, sb);
            }
        }
    }

    /**
     * This is the database-object version of the missing-script listing. It is formatted by
     * createDatabaseSkippedMessage, so entries are shown as name:type.
     */
    private static void printDatabaseObjectsWithoutScript(CommandResultsBuilder resultsBuilder, LinkedHashMap<DatabaseObject, LiquibaseQualityCheckResult> results, boolean verbose, String checkSettingsConfigFilename) throws IOException {
        if (results != null && !results.isEmpty()) {
            Map<String, CompiledResult<DatabaseObject>> compiledResults = new TreeMap<>();
            for (Map.Entry<DatabaseObject, LiquibaseQualityCheckResult> entry : results.entrySet()) {
                entry.getValue().getRuleResults().stream()
                        .filter(ruleResult -> ruleResult.getConfigurableRule() instanceof DynamicRule)
                        .filter(ruleResult -> isInSameFile(ruleResult, checkSettingsConfigFilename))
                        .filter(ruleResult -> ruleResult.getExecutions().stream().anyMatch(execution -> execution.getFailureReason() == RuleIteration.FailureReason.SCRIPT_NOT_FOUND))
                        .forEach(nonApplicable -> compileResult(nonApplicable, compiledResults, entry.getKey()));
            }

            if (!compiledResults.isEmpty()) {
                StringBuilder sb = new StringBuilder("WARNING: The following enabled custom database checks were not run because the script could not be found or they contain SCRIPT_PATH not valid to 'checks-scripts-path' property: \n");
                createDatabaseSkippedMessage(resultsBuilder, null, compiledResults, verbose ? Integer.MAX_VALUE : 3, sb);
            }
        }
    }

    /**
     * Database version of the script-error listing; it matches SCRIPT_HAS_ERROR in any execution.
     */
    private static void printDatabaseScriptsWithErrors(CommandResultsBuilder resultsBuilder, LinkedHashMap<DatabaseObject, LiquibaseQualityCheckResult> results, boolean verbose, String checkSettingsConfigFilename) throws IOException {
        if (results != null && !results.isEmpty()) {
            Map<String, CompiledResult<DatabaseObject>> compiledResults = new TreeMap<>();
            for (Map.Entry<DatabaseObject, LiquibaseQualityCheckResult> entry : results.entrySet()) {
                entry.getValue().getRuleResults().stream()
                        .filter(ruleResult -> ruleResult.getConfigurableRule() instanceof DynamicRule)
                        .filter(ruleResult -> isInSameFile(ruleResult, checkSettingsConfigFilename))
                        .filter(ruleResult -> ruleResult.getExecutions().stream().anyMatch(execution -> execution.getFailureReason() == RuleIteration.FailureReason.SCRIPT_HAS_ERROR))
                        .forEach(nonApplicable -> compileResult(nonApplicable, compiledResults, entry.getKey()));
            }

            if (!compiledResults.isEmpty()) {
                StringBuilder sb = new StringBuilder(String.format("WARNING: The following enabled custom database checks were not run because the script had errors:%n"));
                createDatabaseSkippedMessage(resultsBuilder, null, compiledResults, verbose ? Integer.MAX_VALUE : 3, sb);
            }
        }
    }

    /**
     * Database version of the disabled-custom-checks listing; it matches CUSTOM_CHECKS_DISABLED in
     * any execution.
     */
    private static void printDatabaseObjectsDisabledCustomChecks(CommandResultsBuilder resultsBuilder, LinkedHashMap<DatabaseObject, LiquibaseQualityCheckResult> results, boolean verbose, String checkSettingsConfigFilename) throws IOException {
        if (results != null && !results.isEmpty()) {
            Map<String, CompiledResult<DatabaseObject>> compiledResults = new TreeMap<>();
            for (Map.Entry<DatabaseObject, LiquibaseQualityCheckResult> entry : results.entrySet()) {
                entry.getValue().getRuleResults().stream()
                        .filter(ruleResult -> ruleResult.getConfigurableRule() instanceof DynamicRule)
                        .filter(ruleResult -> isInSameFile(ruleResult, checkSettingsConfigFilename))
                        .filter(ruleResult -> ruleResult.getExecutions().stream().anyMatch(execution -> execution.getFailureReason() == RuleIteration.FailureReason.CUSTOM_CHECKS_DISABLED))
                        .forEach(nonApplicable -> compileResult(nonApplicable, compiledResults, entry.getKey()));
            }

            if (!compiledResults.isEmpty()) {
                StringBuilder sb = new StringBuilder("WARNING: The following enabled custom checks were not run because --checks-scripts-enabled must be set to 'true':\n");
                createDatabaseSkippedMessage(resultsBuilder, null, compiledResults, verbose ? Integer.MAX_VALUE : 3, sb);
            }
        }
    }

    /**
     * Follows the same first-execution and first-match rules as the changelog non-applicable
     * listing, applied to database objects. Its lines go to the callback supplied by the caller.
     */
    private static void printDatabaseObjectsWithNonApplicableChangesetTypeFailures(CommandResultsBuilder resultsBuilder,
                                                                                   LinkedHashMap<DatabaseObject, LiquibaseQualityCheckResult> results,
                                                                                   boolean verbose,
                                                                                   Consumer<String> messageCallback, String checkSettingsConfigFilename) throws IOException {
        if (results == null || results.isEmpty()) {
            return;
        }

        Map<String, CompiledResult<DatabaseObject>> compiledResults = new TreeMap<>();
        for (Map.Entry<DatabaseObject, LiquibaseQualityCheckResult> databaseObjectEntry : results.entrySet()) {
            DatabaseObject databaseObject = databaseObjectEntry.getKey();

            LiquibaseQualityCheckResult liquibaseQualityCheckResult = databaseObjectEntry.getValue();

            List<LiquibaseRuleResult> nonApplicables = liquibaseQualityCheckResult.getRuleResults().stream()
                    .filter(rr -> rr.getConfigurableRule() instanceof DynamicRule)
                    .filter(rr -> isInSameFile(rr, checkSettingsConfigFilename))
                    .filter(rr -> ((DynamicRule) rr.getConfigurableRule()).isChained())
                    .filter(rr -> rr.getExecutions().get(0).getFailureReason() == RuleIteration.FailureReason.OBJECT_TYPE_NOT_APPLICABLE)
                    .collect(Collectors.toList());
            if (!nonApplicables.isEmpty()) {
                LiquibaseRuleResult nonApplicable = nonApplicables.get(0);
                compileResult(nonApplicable, compiledResults, databaseObject);
            }
        }
        if (compiledResults.isEmpty()) {
            return;
        }
        final int maxNumberOfEntitiesToPrint = verbose ? Integer.MAX_VALUE : 3;

        StringBuilder sb = new StringBuilder("Database Checks Skipped Due to non-applicable object(s) for this check:" + System.lineSeparator());
        createDatabaseSkippedMessage(resultsBuilder, messageCallback, compiledResults, maxNumberOfEntitiesToPrint, sb);

    }

    /**
     * For each rule, in map order, writes its name, its short names and up to the cap of objects
     * as indented name:type lines. When more objects exist than the cap, it adds a count of the
     * hidden ones. For example, 5 objects with a cap of 3 show three lines and then "(See 2 more
     * objects ...)", while 4 objects show "(See 1 more object ...)".
     */
    private static void createDatabaseSkippedMessage(CommandResultsBuilder resultsBuilder,
                                                     Consumer<String> messageCallback,
                                                     Map<String, CompiledResult<DatabaseObject>> compiledResults, int maxNumberOfChangesetsToPrint, StringBuilder sb) throws IOException {
        for (Map.Entry<String, CompiledResult<DatabaseObject>> compiledResultEntry : compiledResults.entrySet()) {
            StringBuilder message = new StringBuilder();

            message.append("  ");
            message.append(compiledResultEntry.getKey());

            message.append(" (Short names: ");
            CompiledResult<DatabaseObject> value = compiledResultEntry.getValue();
            message.append(StringUtil.join(value.shortnames, ", "));
            message.append(") skipped for:");
            message.append(System.lineSeparator());

            if (messageCallback != null) {
                // The callback always gets the full, uncapped object list on a single line joined
                // with ", ", so the report is not shortened by the verbose setting.
                messageCallback.accept(message + StringUtil.join(value.entities, ", ", obj -> {
                    DatabaseObject databaseObject = (DatabaseObject) obj;
                    return databaseObject.getName() + ":" + databaseObject.getObjectTypeName();
                }));
            }

            message.append(StringUtil.join(value.entities.stream().limit(maxNumberOfChangesetsToPrint).collect(Collectors.toList()),
                    "," + System.lineSeparator(), obj -> {
                        DatabaseObject databaseObject = (DatabaseObject) obj;
                        return "    " + databaseObject.getName() + ":" + databaseObject.getObjectTypeName();
                    }
            ));

            message.append(System.lineSeparator());
            if (value.entities.size() > maxNumberOfChangesetsToPrint) {
                int numSkippedDatabaseObjects = value.entities.size() - maxNumberOfChangesetsToPrint;
                boolean pluralized = numSkippedDatabaseObjects > 1;
                message
                        .append("    (See ")
                        .append(numSkippedDatabaseObjects)
                        .append(" more object")
                        .append(pluralized ? "s" : "")
                        .append(" by setting command argument --verbose)");
                message.append(System.lineSeparator());
            }

            sb.append(message);
        }
        // All rule blocks are written in a single write after the header, followed by one blank
        // line.
        sendMessage(resultsBuilder, sb + System.lineSeparator());
    }

    /**
     * Changeset version of createDatabaseSkippedMessage: entries appear as id:author. The same
     * cap, the same "more changesets" count and the same uncapped callback list apply.
     */
    private static void createSkippedMessage(CommandResultsBuilder resultsBuilder, Consumer<String> messageCallback, Map<String, CompiledResult<ChangeSet>> compiledResults, int maxNumberOfChangesetsToPrint, StringBuilder sb) throws IOException {
        for (Map.Entry<String, CompiledResult<ChangeSet>> compiledResultEntry : compiledResults.entrySet()) {
            StringBuilder message = new StringBuilder();

            message.append("  ");
            message.append(compiledResultEntry.getKey());

            message.append(" (Short names: ");
            CompiledResult<ChangeSet> value = compiledResultEntry.getValue();
            message.append(StringUtil.join(value.shortnames, ", "));
            message.append(") skipped for:");
            message.append(System.lineSeparator());

            if (messageCallback != null) {
                messageCallback.accept(message + StringUtil.join(value.entities, ", ", obj -> {
                    ChangeSet changeSet = (ChangeSet) obj;
                    return changeSet.getId() + ":" + changeSet.getAuthor();
                }));
            }

            message.append(StringUtil.join(value.entities.stream().limit(maxNumberOfChangesetsToPrint).collect(Collectors.toList()), "," + System.lineSeparator(), obj -> {
                ChangeSet changeSet = (ChangeSet) obj;
                return "    " + changeSet.getId() + ":" + changeSet.getAuthor();
            }));
            message.append(System.lineSeparator());
            if (value.entities.size() > maxNumberOfChangesetsToPrint) {
                int numSkippedChangesets = value.entities.size() - maxNumberOfChangesetsToPrint;
                boolean pluralized = numSkippedChangesets > 1;
                message
                        .append("    (See ")
                        .append(numSkippedChangesets)
                        .append(" more changeset")
                        .append(pluralized ? "s" : "")
                        .append(" by setting command argument --verbose)");
                message.append(System.lineSeparator());
            }

            sb.append(message);
        }
        sendMessage(resultsBuilder, sb + System.lineSeparator());
    }

    /**
     * Returns false, without throwing, when the rule, its file info or its filename is null. So
     * the stream-based listings drop results with no file, while the try/catch paths keep them.
     */
    private static boolean isInSameFile(LiquibaseRuleResult rr, String checkSettingsConfigFilename) {
        if (rr.getConfigurableRule() == null || rr.getConfigurableRule().getFileInfo() == null || rr.getConfigurableRule().getFileInfo().getFilename() == null) {
            return false;
        }
        return rr.getConfigurableRule().getFileInfo().getFilename().equals(checkSettingsConfigFilename);
    }

    /**
     * Prints, for each included snapshot type with objects, a count line, sorted by the type's
     * simple name. Verbose mode adds the fully qualified object names. Every type is also recorded
     * in the report, together with the name list. A null snapshot prints nothing.
     */
    private static void outputDatabaseObjectsValidatedList(
            LazyDatabaseSnapshot lazyDatabaseSnapshot, boolean verbose,
            CommandResultsBuilder resultsBuilder, ChecksRunReportParameters checksRunReportParameters) throws IOException {
        if (lazyDatabaseSnapshot == null) {
            return;
        }

        StringBuilder databaseObjectsValidatedMessage = new StringBuilder("Database objects Validated:");
        databaseObjectsValidatedMessage.append(System.lineSeparator());

        try {
            // Getting the snapshot may throw the checked CommandExecutionException, which is
            // rethrown unchecked at the end of the try.
            Set<Class<? extends DatabaseObject>> typesSet = lazyDatabaseSnapshot.getSnapshot().getSnapshotControl().getTypesToInclude();
            //copy the set to a list so it can be sorted
            List<Class<? extends DatabaseObject>> typesToInclude = new ArrayList<>(typesSet);
            Collections.sort(typesToInclude, new DatabaseObjectTypeSortComparator());

            for (Class<? extends DatabaseObject> includeType : typesToInclude) {
                Set<? extends DatabaseObject> databaseObjectsSet = lazyDatabaseSnapshot.getSnapshot().get(includeType);
                if (databaseObjectsSet.isEmpty()) {
                    continue;
                }
                String objectTypeName = includeType.getSimpleName();
                // The count is the size of the whole set, so it includes objects that
                // isLiquibaseObject later drops from the name list.
                int count = databaseObjectsSet.size();

                // The type name is left-aligned in 20 columns after five spaces. A type named
                // Table with 12 objects gives "     Table" followed by 15 padding spaces and ":
                // 12".
                String outputLine = String.format("     %-20s: %d%n", StringUtil.upperCaseFirst(objectTypeName), count);
                if (checksRunReportParameters != null) {
                    checksRunReportParameters.getDatabaseChecksRunInfo().getDatabaseObjectsValidated().add(outputLine);
                }
                databaseObjectsValidatedMessage.append(outputLine);

                Database database = lazyDatabaseSnapshot.getDatabase();

                //copy the set to a list so it can be sorted
                List<DatabaseObject> databaseObjects = new ArrayList<>(databaseObjectsSet);
                Collections.sort(databaseObjects, new DatabaseObjectSortComparator());
                List<String> databaseObjectNames = new ArrayList<>();
                for (DatabaseObject databaseObject : databaseObjects) {
                    // Objects the database counts as its own Liquibase objects are left out of
                    // both the printed names and the report's name list.
                    if (database.isLiquibaseObject(databaseObject)) {
                        continue;
                    }
                    String databaseObjectName = DatabaseObjectUtils.buildFullyQualifiedName(databaseObject);
                    databaseObjectNames.add(databaseObjectName);
                    if (verbose) {
                        // The 20-space indent lines the names up in the same column as the wrapped
                        // message text of the issue summaries.
                        databaseObjectsValidatedMessage.append(String.format("                    %s%n", databaseObjectName));
                    }
                }
                if (checksRunReportParameters != null) {
                    checksRunReportParameters.getDatabaseChecksRunInfo().getVerboseObjectsValidated().add(new DatabaseChecksRunInfo.VerboseDatabaseObject(objectTypeName, count, databaseObjectNames));
                }
            }
            if (verbose) {
                databaseObjectsValidatedMessage.append("To reduce details unset the --verbose property").append(System.lineSeparator());
            } else {
                databaseObjectsValidatedMessage.append("To increase details set the --verbose property").append(System.lineSeparator());
            }
        } catch (CommandExecutionException cee) {
            throw new UnexpectedLiquibaseException(cee);
        }
        sendMessage(resultsBuilder, databaseObjectsValidatedMessage + System.lineSeparator());
    }

    /**
     * Raw comparator that casts both arguments to Class and orders them by simple name, so it only
     * works on collections of object types.
     */
    public static class DatabaseObjectTypeSortComparator implements Comparator {

        @Override
        public int compare(Object o, Object t) {
            Class<? extends DatabaseObject> oClass = (Class<? extends DatabaseObject>) o;
            Class<? extends DatabaseObject> tClass = (Class<? extends DatabaseObject>) t;

            return oClass.getSimpleName().compareTo(tClass.getSimpleName());
        }

    }

    /**
     * Orders database objects by their fully qualified names, which are rebuilt on every
     * comparison.
     */
    public static class DatabaseObjectSortComparator implements Comparator {

        @Override
        public int compare(Object o, Object t) {
            String databaseObjectFQN = DatabaseObjectUtils.buildFullyQualifiedName((DatabaseObject) o);
            String toDatabaseObjectFQN = DatabaseObjectUtils.buildFullyQualifiedName((DatabaseObject) t);

            return databaseObjectFQN.compareTo(toDatabaseObjectFQN);
        }
    }

    /**
     * Core issue loop for one scope and one settings file. For each failing, non-chained rule from
     * this file, and each of its non-skippable iterations, it raises the shared maximum, checks
     * whether checks-output shows that severity, prints the header once, and stores a formatted
     * Entry. The entries are printed together at the end, possibly reordered by severity.
     */
    private static <T> void outputChecksResultsSummary(LinkedHashMap<T, LiquibaseQualityCheckResult> results,
                                                       CommandResultsBuilder resultsBuilder,
                                                       AtomicReference<SeverityEnum> maxSeverityEnum,
                                                       LinkedHashSet<ChecksOutput> checksOutputs,
                                                       String issuesHeader,
                                                       BiFunction<T, RuleIteration, String> messageGenerator,
                                                       Integer sqlParserFailSeverity,
                                                       QuadConsumer<String, String, SeverityEnum, String> entryCallback, String checkSettingsConfigFilename, List<String> checksInChain) throws IOException {
        if (results == null || results.isEmpty()) {
            return;
        }

        boolean printedIssuesHeader = false;

        List<Entry> entries = new ArrayList<>();
        for (Map.Entry<T, LiquibaseQualityCheckResult> resultEntry : results.entrySet()) {
            T changeSet = resultEntry.getKey();
            List<LiquibaseRuleResult> ruleResults = resultEntry.getValue().getRuleResults();
            for (LiquibaseRuleResult ruleResult : ruleResults) {
                if (!ruleResult.hasRuleSucceeded() && !ChecksRunJsonOutputHelper.isPartOfAChain(ruleResult.getRuleShortName(false), checksInChain)) {
                    try {
                        // A missing rule, file info or filename raises NullPointerException, which
                        // is ignored, so such results are treated as belonging to the current
                        // file.
                        if (!ruleResult.getConfigurableRule().getFileInfo().getFilename().equals(checkSettingsConfigFilename)) {
                            continue;
                        }
                    } catch (NullPointerException ignore) {
                    }
                    for (RuleIteration ruleIteration : ruleResult.getExecutions()) {
                        if (isSkippable(ruleIteration)) {
                            continue;
                        }
                        SeverityEnum severityEnum = ruleResult.getRuleSeverity(sqlParserFailSeverity);
                        // Severity is raised before the console filter, so a severity hidden by
                        // checks-output still counts toward the returned value.
                        if (severityEnum.getValue() > maxSeverityEnum.get().getValue()) {
                            maxSeverityEnum.set(severityEnum);
                        }
                        if (!severityEnum.shouldOutputToChecksRunConsole(checksOutputs)) {
                            continue;
                        }
                        // The header is printed only when the first issue that will be shown is
                        // found. A scope with no visible issues prints no header at all.
                        if (!printedIssuesHeader) {
                            sendMessage(resultsBuilder, issuesHeader);
                            printedIssuesHeader = true;
                        }
                        String ruleMessage = ruleIteration.buildDisplayMessage();
                        // Rule name, short-name suffix and line break are built once and reused
                        // for both the console text and the callback.
                        String checkNameDisplay = ruleResult.getRule().getName() + ruleResult.getRuleShortName() + System.lineSeparator();
                        String identifier = messageGenerator.apply(changeSet, ruleIteration);
                        String message = "Check Name:         " + checkNameDisplay +
                                identifier +
                                addConstraintIfAvailable(ruleResult) +
                                "Check Severity:     " + severityEnum + " (Return code: " + severityEnum.getExitValue() + ")" + System.lineSeparator() +
                                "Message:            " + ProStringUtil.wrapStringCharacterWise(ruleMessage, 120, BREAK_STRING);
                        // The two line separators leave a blank line between consecutive issue
                        // blocks.
                        entries.add(new Entry(severityEnum, message + System.lineSeparator() + System.lineSeparator()));
                        // The callback runs only for issues that pass the console filter, so the
                        // trigger counts of the callers count visible issues only.
                        if (entryCallback != null) {
                            entryCallback.accept(checkNameDisplay, identifier, severityEnum, ruleMessage);
                        }
                    }
                }
            }
        }
        outputChecksResultsSummaryMessages(resultsBuilder, checksOutputs, entries);
    }

    /**
     * If any severity-related key is selected, the entries are printed in the order of the keys in
     * checksOutputs, one pass per key. Within a pass they keep their discovery order. For example,
     * with two such keys, every entry of the first key's severity is printed before any entry of
     * the second. Without such keys, all entries print in discovery order.
     */
    private static void outputChecksResultsSummaryMessages(CommandResultsBuilder resultsBuilder, LinkedHashSet<ChecksOutput> checksOutputs, List<Entry> entries) throws IOException {
        if (checksOutputs != null && checksOutputs.stream().anyMatch(ChecksOutput.SEVERITY_RELATED_KEYS::contains)) {
            for (ChecksOutput checksOutput : checksOutputs) {
                if (checksOutput.isSeverityRelated()) {
                    SeverityEnum requestedSeverityEnum = checksOutput.getCorrespondingSeverityEnum();
                    for (Entry entry : entries) {
                        if (entry.severityEnum == requestedSeverityEnum) {
                            sendMessage(resultsBuilder, entry.message);
                        }
                    }
                }
            }
        } else {
            for (Entry entry : entries) {
                sendMessage(resultsBuilder, entry.message);
            }
        }
    }

    /**
     * Runs the database issue summary, counts the issues it prints, adds this file's results to
     * the database report, and adds the count to the report's running total. The return value is
     * the count for this file alone.
     */
    private static int outputDatabaseChecksResultsSummary(LinkedHashMap<DatabaseObject, LiquibaseQualityCheckResult> databaseResults,
                                                          CommandResultsBuilder resultsBuilder,
                                                          AtomicReference<SeverityEnum> maxSeverityEnum,
                                                          LinkedHashSet<ChecksOutput> checksOutputs,
                                                          Integer sqlParserFailSeverity,
                                                          ChecksRunReportParameters checksRunReportParameters, String checkSettingsConfigFilename, List<String> checksInChain, CheckSettingsConfig checkSettingsConfig) throws IOException {
        String issuesHeader = System.lineSeparator() +
                "DATABASE CHECKS" + System.lineSeparator() +
                "---------------" + System.lineSeparator() +
                "Validation of the database snapshot found the following issues:" + System.lineSeparator() +
                System.lineSeparator();
        // Builds the identifying lines for a database object issue. isDatabaseObjectPro is called
        // once per displayed issue.
        BiFunction<DatabaseObject, RuleIteration, String> messageGenerator = (databaseObject, ruleIteration) -> "Object Type:        " + databaseObject.getObjectTypeName() + (isDatabaseObjectPro(databaseObject) ? " (Pro)" : "") + System.lineSeparator() +
                "Object Name:        " + databaseObject.getName() + System.lineSeparator() +
                "Object Location:    " + DatabaseObjectUtils.buildFullyQualifiedName(databaseObject) + System.lineSeparator();
        AtomicInteger triggerCount = new AtomicInteger();
        outputChecksResultsSummary(
                databaseResults, resultsBuilder, maxSeverityEnum, checksOutputs, issuesHeader,
                messageGenerator, sqlParserFailSeverity,
                (checkNameDisplay, identifier, severityEnum, ruleMessage) -> triggerCount.incrementAndGet(), checkSettingsConfigFilename, checksInChain);
        checksRunReportParameters.getDatabaseChecksRunInfo().addDatabaseResults(databaseResults, checkSettingsConfigFilename, checksInChain, checkSettingsConfig);
        checksRunReportParameters.getDatabaseChecksRunInfo().setSqlParserFailSeverity(sqlParserFailSeverity);
        checksRunReportParameters.getDatabaseChecksRunInfo().setChecksTriggered(checksRunReportParameters.getDatabaseChecksRunInfo().getChecksTriggered() + triggerCount.get());
        return triggerCount.get();
    }

    /**
     * Returns an extra "Constraints:" line when a non-basic rule has a CONSTRAINT parameter,
     * otherwise an empty string. The parameter value is cast to String.
     */
    private static String addConstraintIfAvailable(LiquibaseRuleResult ruleResult) {
        AbstractConfigurableRule configurableRule = ruleResult.getConfigurableRule();
        if (configurableRule == null || configurableRule instanceof BasicRule) {
            return "";
        }
        DynamicRuleParameter constraintParam = ((DynamicRule) configurableRule).getParameter(DynamicRuleParameterEnum.CONSTRAINT);
        if (constraintParam == null) {
            return "";
        }
        String constraints = (String) constraintParam.getValue();
        return "Constraints:        " + constraints + System.lineSeparator();
    }

    /**
     * Pairs a fully formatted issue block with its severity, so that
     * outputChecksResultsSummaryMessages can regroup blocks by severity after they have been
     * collected.
     */
    private static class Entry {
        public SeverityEnum severityEnum;
        public String message;

        public Entry(SeverityEnum severityEnum, String message) {
            this.severityEnum = severityEnum;
            this.message = message;
        }
    }

    /**
     * Changelog counterpart of outputDatabaseChecksResultsSummary. It uses the same counting and
     * the same accumulation into the report, but uses the changelog report section and changeset
     * identifiers.
     */
    private static int outputChangelogChecksResultsSummary(LinkedHashMap<ChangeSet, LiquibaseQualityCheckResult> results,
                                                           CommandResultsBuilder resultsBuilder,
                                                           AtomicReference<SeverityEnum> maxSeverityEnum,
                                                           LinkedHashSet<ChecksOutput> checksOutputs,
                                                           Integer sqlParserFailSeverity,
                                                           ChecksRunReportParameters checksRunReportParameters, String checkSettingsConfigFilename, List<String> checksInChain, CheckSettingsConfig checkSettingsConfig) throws IOException {
        String issuesHeader = "CHANGELOG CHECKS" + System.lineSeparator() +
                "----------------" + System.lineSeparator() +
                "Checks completed validation of the changelog and found the following issues:" + System.lineSeparator() +
                System.lineSeparator();
        // The identifier marks rollback iterations and appends the line number from
        // ChecksOutputUtil to the changeset file path.
        BiFunction<ChangeSet, RuleIteration, String> messageGenerator = (changeSet, ruleIteration) -> "Changeset ID:       " + changeSet.getId() + (ruleIteration.isRollback() ? " - ROLLBACK CODE" : "") + System.lineSeparator() +
                "Changeset Filepath: " + ChecksOutputUtil.determineChangesetFilePath(changeSet, ruleIteration.getChange()) + ChecksOutputUtil.determineLineNumberForMatch(ruleIteration) + System.lineSeparator();
        AtomicInteger triggerCount = new AtomicInteger();
        outputChecksResultsSummary(
                results, resultsBuilder, maxSeverityEnum, checksOutputs, issuesHeader,
                messageGenerator, sqlParserFailSeverity,
                (checkNameDisplay, identifier, severityEnum, ruleMessage) -> triggerCount.incrementAndGet(), checkSettingsConfigFilename, checksInChain);
        checksRunReportParameters.getChangelogChecksRunInfo().addChangeSetResults(results, checkSettingsConfigFilename, checksInChain, checkSettingsConfig);
        checksRunReportParameters.getChangelogChecksRunInfo().setSqlParserFailSeverity(sqlParserFailSeverity);
        checksRunReportParameters.getChangelogChecksRunInfo().setChecksTriggered(checksRunReportParameters.getChangelogChecksRunInfo().getChecksTriggered() + triggerCount.get());
        return triggerCount.get();
    }

    /**
     * Unregisters the current license service, reads snapshotByDefault, then registers the same
     * service again. An object that is not snapshotted by default is labelled "(Pro)" in the
     * Object Type line.
     */
    private static boolean isDatabaseObjectPro(DatabaseObject databaseObject) {
        LicenseServiceFactory licenseServiceFactory = Scope.getCurrentScope().getSingleton(LicenseServiceFactory.class);
        LicenseService existingLicenseService = licenseServiceFactory.getLicenseService();
        licenseServiceFactory.unregister(existingLicenseService);
        final boolean isProObject = !databaseObject.snapshotByDefault();
        licenseServiceFactory.register(existingLicenseService);
        return isProObject;
    }

    /**
     * Writes the text as bytes in the platform's default charset and adds no newline, so every
     * caller supplies its own line separators.
     */
    private static void sendMessage(CommandResultsBuilder resultsBuilder, String message) throws IOException {
        resultsBuilder.getOutputStream().write(message.getBytes());
    }

    /**
     * Sends the message to the current scope's UI instead of the command output stream.
     */
    private static void sendMessageToUi(String message) {
        Scope.getCurrentScope().getUI().sendMessage(message);
    }

}
