package com.dradedex.liquibase.ext.command.checks;

import static com.dradedex.liquibase.ext.command.checks.ChecksRunTestSupport.SETTINGS_FILE;
import static com.dradedex.liquibase.ext.command.checks.ChecksRunTestSupport.configure;
import static com.dradedex.liquibase.ext.command.checks.ChecksRunTestSupport.evaluate;
import static com.dradedex.liquibase.ext.command.checks.ChecksRunTestSupport.resultsBuilder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.checks.output.FormattedChangelogChecksResultModel;
import com.dradedex.liquibase.ext.checks.output.FormattedChecksOutputSerializer;
import com.dradedex.liquibase.ext.checks.output.FormattedChecksReportResultModel;
import com.dradedex.liquibase.ext.reports.checks.ChecksRunReportParameters;
import com.dradedex.liquibase.ext.rules.api.FactEnum;
import com.dradedex.liquibase.ext.rules.api.SeverityEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.ResourceAccessor;

import org.junit.jupiter.api.Test;

class ChecksRunOutputTest {

    @Test
    void changelogScopeReportsEachFailingChangesetInConsoleAndJson() throws Exception {
        ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
        String changelogFile = "checks-run/two-issues.xml";
        DatabaseChangeLog changeLog = ChangeLogParserFactory.getInstance().getParser(changelogFile, resourceAccessor)
                .parse(changelogFile, new ChangeLogParameters(), resourceAccessor);
        List<AbstractLiquibaseRule> rules = AbstractChecksCommandStep.listAllRules();
        List<AbstractConfigurableRule> configured = Arrays.asList(configure("TableCommentCheck", SeverityEnum.MAJOR), configure("SqlGrantWarn", SeverityEnum.MINOR));
        Database h2 = DatabaseFactory.getInstance().openDatabase("jdbc:h2:mem:checksrun_output", "sa", "", null, resourceAccessor);
        EngineResults<ChangeSet> results;
        try {
            results = evaluate(configured, facts -> {
                facts.put(FactEnum.CHANGESETS.toString(), changeLog.getChangeSets());
                facts.put(FactEnum.DATABASE.toString(), h2);
            }, AbstractLiquibaseRule::getResults);
        } finally {
            h2.close();
        }
        CheckSettingsConfig config = CheckSettingsConfig.generateDefaultConfigFromRules(rules, null);

        ByteArrayOutputStream console = new ByteArrayOutputStream();
        SeverityEnum maxSeverity = ChecksRunConsoleOutputHelper.outputChecksResults(resultsBuilder(new CommandScope(ChecksRunCommandStep.COMMAND_NAME), console),
                results, null, null, null, false, rules, false, new LinkedHashSet<>(Arrays.asList(ChecksOutput.all)), null,
                new ChecksRunReportParameters(), new ArrayList<>(), config);
        String text = console.toString();
        assertTrue(text.contains("Checks-settings File:      " + SETTINGS_FILE), text);
        assertTrue(text.contains("Changeset ID:       2"), text);
        assertTrue(text.contains("Changeset ID:       3"), text);
        assertFalse(text.contains("Changeset ID:       1" + System.lineSeparator()), text);
        assertTrue(text.contains("Check Severity:     MAJOR (Return code: 2)"), text);
        assertTrue(text.contains("Check Severity:     MINOR (Return code: 1)"), text);
        // The grant's CRLF text still gets the line of the match.
        assertTrue(text.contains("Changeset Filepath: checks-run/two-issues.xml: Line 2"), text);
        // The SQL the check cannot parse (the grant, the broken create table) is left to the user,
        // under its own section.
        assertTrue(text.contains("Changeset SQL not parsed in checks-run/two-issues.xml (please review them directly):" + System.lineSeparator()
                + "  ID: 3; Author: checksrun - Skipped by: TableCommentCheck" + System.lineSeparator()
                + "  ID: 4; Author: checksrun - Skipped by: TableCommentCheck"), text);
        // The exit code of 'checks run' is the return code of the highest severity.
        assertEquals(2, maxSeverity.getExitValue());

        // --sql-parser-fail-severity raises the parse failures above the other issues.
        SeverityEnum withParserSeverity = ChecksRunConsoleOutputHelper.outputChecksResults(resultsBuilder(new CommandScope(ChecksRunCommandStep.COMMAND_NAME), new ByteArrayOutputStream()),
                results, null, null, null, false, rules, false, new LinkedHashSet<>(Arrays.asList(ChecksOutput.issues)), 4,
                new ChecksRunReportParameters(), new ArrayList<>(), config);
        assertEquals(SeverityEnum.BLOCKER, withParserSeverity);

        // --checks-output=validated hides the issues, yet the exit code still follows them.
        SeverityEnum withIssuesHidden = ChecksRunConsoleOutputHelper.outputChecksResults(resultsBuilder(new CommandScope(ChecksRunCommandStep.COMMAND_NAME), new ByteArrayOutputStream()),
                results, null, null, null, false, rules, false, new LinkedHashSet<>(Arrays.asList(ChecksOutput.validated)), null,
                new ChecksRunReportParameters(), new ArrayList<>(), config);
        assertEquals(2, withIssuesHidden.getExitValue());

        FormattedChangelogChecksResultModel json = ChecksRunJsonOutputHelper.createChangelogJsonOutput(results.getResults(), results.getExecutedRules(),
                changelogFile, "cli", config, results.getSkippedBecauseOfLicenceRules(), rules, null);
        FormattedChecksReportResultModel report = new FormattedChecksReportResultModel();
        report.changelogChecks.add(json);
        String serialized = new FormattedChecksOutputSerializer().serialize(report, true);
        assertEquals(2, json.returnCode);
        assertEquals(4, json.changesetsValidatedCount);
        assertEquals(2, json.unparseableChangesetsCount);
        assertEquals(4, json.issueCount);
        assertTrue(serialized.startsWith("{\n  \"changelogChecks\": ["), serialized);
        assertFalse(serialized.contains("!!"), serialized);
        assertTrue(serialized.contains("\"checkShortName\": \"SqlGrantWarn\""), serialized);
        assertTrue(serialized.contains("\"changesetId\": \"2\""), serialized);
        assertTrue(serialized.indexOf("\"returnCode\"") < serialized.indexOf("\"issues\""), serialized);
    }

    /**
     * With --checks-scripts-enabled off, a custom check runs on no changeset: the changesets are listed under the
     * code's warning and are no issues (console, exit code, JSON, the report's triggered checks).
     */
    @Test
    void aCustomCheckThatDidNotRunIsNoIssue() throws Exception {
        ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
        String changelogFile = "checks-run/two-issues.xml";
        List<ChangeSet> changeSets = ChangeLogParserFactory.getInstance().getParser(changelogFile, resourceAccessor)
                .parse(changelogFile, new ChangeLogParameters(), resourceAccessor).getChangeSets();
        DynamicRule custom = (DynamicRule) configure("CustomCheckTemplate", SeverityEnum.MAJOR);
        Map<DynamicRuleParameterEnum, Object> values = Map.of(DynamicRuleParameterEnum.SCRIPT_SCOPE, "CHANGELOG", DynamicRuleParameterEnum.SCRIPT_PATH, "checks-run/fires.py");
        custom.setParameters(custom.getParameters().stream().map(parameter -> new DynamicRuleParameter(parameter.getParameterAsEnum(),
                values.getOrDefault(parameter.getParameterAsEnum(), parameter.getValue()))).collect(Collectors.toList()));
        EngineResults<ChangeSet> results = Scope.child(Collections.singletonMap("customScriptArguments", new CustomScriptArguments(null, false)),
                () -> evaluate(List.of(custom), facts -> {
                    facts.put(FactEnum.CHANGESETS.toString(), changeSets);
                    facts.put(FactEnum.CHECK_ROLLBACKS.toString(), true);
                }, AbstractLiquibaseRule::getResults));
        List<AbstractLiquibaseRule> rules = AbstractChecksCommandStep.listAllRules();
        CheckSettingsConfig config = CheckSettingsConfig.generateDefaultConfigFromRules(rules, null);

        ByteArrayOutputStream console = new ByteArrayOutputStream();
        ChecksRunReportParameters report = new ChecksRunReportParameters();
        SeverityEnum maxSeverity = ChecksRunConsoleOutputHelper.outputChecksResults(resultsBuilder(new CommandScope(ChecksRunCommandStep.COMMAND_NAME), console),
                results, null, null, null, false, rules, false, new LinkedHashSet<>(Arrays.asList(ChecksOutput.all)), null,
                report, new ArrayList<>(), config);
        String text = console.toString();
        assertTrue(text.contains("WARNING: The following enabled custom checks were not run because --checks-scripts-enabled must be set to 'true'"), text);
        assertFalse(text.contains("Check Severity:"), text);
        assertEquals(0, maxSeverity.getExitValue());
        assertEquals(0, ChecksRunJsonOutputHelper.createChangelogJsonOutput(results.getResults(), results.getExecutedRules(),
                changelogFile, "cli", config, results.getSkippedBecauseOfLicenceRules(), rules, null).issueCount);
        assertEquals(0, report.getOperationInfo().getChecksTriggered());
        assertTrue(report.getChangelogChecksRunInfo().getChangeSetCheckResults().isEmpty());
    }
}
