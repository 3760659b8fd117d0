/*
 * Builds the drift report for the diff and diffChangelog commands. Because this step joins those
 * pipelines at a lower order, its cleanUp runs once the diff has left its DiffResult in the
 * results. cleanUp turns that result into DriftReportParameters, which hold report metadata, the
 * two databases and the grouped differences. It stores them under driftReport and then hands over
 * to the inherited cleanUp, which reads them back under that key and writes the HTML.
 * buildDriftReportParameters is public and static, so the same parameters can be built from any
 * DiffResult and CommandScope.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.helpers.VisibleReportCommandArguments;
import com.dradedex.liquibase.ext.reports.ReportArguments;
import com.dradedex.liquibase.ext.reports.drift.DriftReport;
import com.dradedex.liquibase.ext.reports.drift.DriftReportParameters;
import com.dradedex.liquibase.ext.reports.drift.ReportObjectContainer;
import com.dradedex.liquibase.ext.reports.drift.TextDriftReport;
import com.dradedex.liquibase.ext.reports.drift.UnifiedDiffUtil;
import com.dradedex.liquibase.ext.reports.drift.parameters.DatabaseInfo;
import com.dradedex.liquibase.ext.reports.drift.parameters.DiffInfo;
import com.dradedex.liquibase.ext.reports.drift.parameters.ReportInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.DiffCommandStep;
import liquibase.command.core.helpers.DiffOutputControlCommandStep;
import liquibase.command.core.helpers.PreCompareCommandStep;
import liquibase.database.Database;
import liquibase.diff.DiffResult;
import liquibase.util.LiquibaseUtil;
import liquibase.util.NetUtil;
import liquibase.util.StringUtil;

/**
 * The drift report of diff and diff-changelog: the diff result of the command, grouped by
 * {@link TextDriftReport}, written as HTML by {@link DriftReport}.
 */
public class DriftReportGenerator extends AbstractUpdateRollbackReportGenerator<DriftReportParameters> {

    /**
     * The key under which cleanUp stores the parameters and from which the inherited cleanUp reads
     * them through getResultsBuilderReportKey, so both must name the same result.
     */
    private static final String DRIFT_REPORT_KEY = "driftReport";

    @Override
    public void generateReport(String name, String path, DriftReportParameters reportParameters) {
        new DriftReport(name, path, reportParameters).generateReport();
    }

    @Override
    public String getResultsBuilderReportKey() {
        return DRIFT_REPORT_KEY;
    }

    @Override
    public String[] getCommandName() {
        return new String[]{"drift report"};
    }

    @Override
    protected String[][] getReportedCommandNames() {
        // The diff command is named through DiffCommandStep's constant, while diffChangelog is
        // named by hand. getOrder compares each entry with Arrays.equals, so each entry must match
        // a command's full name array.
        return new String[][]{DiffCommandStep.COMMAND_NAME, {"diffChangelog"}};
    }

    /**
     * The parameters are built from the command's diff result once the command has run.
     */
    @Override
    public void cleanUp(CommandResultsBuilder resultsBuilder) {
        // This repeats the enabled test of the inherited cleanUp, so that nothing is built and no
        // database is queried when the report is off or the command left no diff result.
        ReportArguments reportArguments = (ReportArguments) resultsBuilder.getCommandScope().getDependency(VisibleReportCommandArguments.class);
        DiffResult diffResult = (DiffResult) resultsBuilder.getResult(DiffCommandStep.DIFF_RESULT.getName());
        if (reportArguments != null && Boolean.TRUE.equals(reportArguments.getEnabled()) && diffResult != null) {
            try {
                // A failure while building is logged as a warning and not rethrown. With nothing
                // stored, the inherited cleanUp finds null under the key and writes no report.
                resultsBuilder.addResult(DRIFT_REPORT_KEY, buildDriftReportParameters(diffResult, resultsBuilder.getCommandScope(), reportArguments));
            } catch (Exception e) {
                Scope.getCurrentScope().getLog(getClass()).warning("Failed to build the drift report: " + e.getMessage(), e);
            }
        }
        // This must come after addResult, so the parameters are present when the base class looks
        // them up.
        super.cleanUp(resultsBuilder);
    }

    /**
     * Throws whatever reading database metadata, building the unified diff or writing JSON throws;
     * cleanUp catches it.
     */
    public static DriftReportParameters buildDriftReportParameters(DiffResult diffResult, CommandScope commandScope, ReportArguments reportArguments) throws Exception {
        String[] commandName = commandScope.getCommand().getName();
        // The date pattern in the report name is replaced with the current time. The last flag is
        // true only when the first word of the command name is diffChangelog, so a diff run passes
        // false.
        ReportInfo reportInfo = new ReportInfo(
                formatReportName(reportArguments.getName(), new Date()),
                StringUtil.join(commandName, " "),
                System.getProperty("user.name"),
                NetUtil.getLocalHostName(),
                reportArguments.getPath(),
                getCommandArgs(commandScope),
                "--report-name",
                "--report-path",
                "--report-format",
                LiquibaseUtil.getBuildVersionInfo(),
                "diffChangelog".equals(commandName[0]));

        // The comparison snapshot gives the target database and the reference snapshot gives the
        // reference database. Both need a live connection, since their URLs and product versions
        // are read.
        Database target = diffResult.getComparisonSnapshot().getDatabase();
        Database reference = diffResult.getReferenceSnapshot().getDatabase();
        String targetUrl = target.getConnection().getURL();
        String referenceUrl = reference.getConnection().getURL();
        // Each URL is passed twice, first as is and then in the display form that
        // liquibase.report.DatabaseInfo produces.
        DatabaseInfo databaseInfo = new DatabaseInfo(targetUrl, referenceUrl, getVisibleUrl(targetUrl), getVisibleUrl(referenceUrl),
                getPlatformVersion(target), getPlatformVersion(reference));

        TextDriftReport textDriftReport = new TextDriftReport(diffResult);
        // The three has-flags come from TextDriftReport's grouped lists, but the three counts come
        // from DiffResult's own object collections, so a count is of objects rather than of
        // groups. The trailing values are the command's schema, diff-type, include/exclude and
        // output-control arguments, passed through unchanged.
        DiffInfo diffInfo = new DiffInfo(
                !diffResult.areEqual(),
                !textDriftReport.getMissing().isEmpty(),
                !textDriftReport.getUnexpected().isEmpty(),
                !textDriftReport.getChanged().isEmpty(),
                textDriftReport.getMissing(),
                textDriftReport.getUnexpected(),
                textDriftReport.getChanged(),
                toJson(textDriftReport.getMissing()),
                toJson(textDriftReport.getUnexpected()),
                toJson(textDriftReport.getChanged()),
                UnifiedDiffUtil.generateUnifiedSqlDiff(textDriftReport),
                String.valueOf(diffResult.getMissingObjects().size()),
                String.valueOf(diffResult.getUnexpectedObjects().size()),
                String.valueOf(diffResult.getChangedObjects().size()),
                commandScope.getArgumentValue(PreCompareCommandStep.SCHEMAS_ARG),
                commandScope.getArgumentValue(PreCompareCommandStep.DIFF_TYPES_ARG),
                commandScope.getArgumentValue(PreCompareCommandStep.EXCLUDE_OBJECTS_ARG),
                commandScope.getArgumentValue(PreCompareCommandStep.INCLUDE_OBJECTS_ARG),
                commandScope.getArgumentValue(DiffOutputControlCommandStep.INCLUDE_SCHEMA_ARG),
                commandScope.getArgumentValue(DiffOutputControlCommandStep.INCLUDE_CATALOG_ARG),
                commandScope.getArgumentValue(DiffOutputControlCommandStep.INCLUDE_TABLESPACE_ARG));
        return new DriftReportParameters(reportInfo, databaseInfo, diffInfo);
    }

    /**
     * The arguments the command was given, secrets obfuscated, as "name=value" lines.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String getCommandArgs(CommandScope commandScope) {
        // An argument is listed only if it has a value, isn't hidden, and holds a String, Number
        // or Boolean. Values of other types, such as a Database, are skipped. Lines follow the
        // iteration order of the command's argument map.
        List<String> args = new ArrayList<>();
        for (CommandArgumentDefinition definition : commandScope.getCommand().getArguments().values()) {
            Object value = commandScope.getArgumentValue(definition);
            if (value == null || definition.getHidden() || !(value instanceof String || value instanceof Number || value instanceof Boolean)) {
                continue;
            }
            if (definition.getValueObfuscator() != null) {
                value = definition.getValueObfuscator().obfuscate(value);
            }
            args.add(definition.getName() + "=" + value);
        }
        // The lines are joined with newlines, so two arguments give "a=1\nb=true". When no
        // argument qualifies, the result is an empty string.
        return String.join("\n", args);
    }

    /**
     * Liquibase's own DatabaseInfo is used only to produce its display form of the URL.
     */
    private static String getVisibleUrl(String url) {
        liquibase.report.DatabaseInfo databaseInfo = new liquibase.report.DatabaseInfo();
        databaseInfo.setDatabaseUrl(url);
        return databaseInfo.getVisibleDatabaseUrl();
    }

    /**
     * The product name and version are joined with one space. Both are read from the database,
     * which is why this method can throw.
     */
    private static String getPlatformVersion(Database database) throws Exception {
        return database.getDatabaseProductName() + " " + database.getDatabaseProductVersion();
    }

    /**
     * Each group becomes an object with its aggregate type name and the strings of its objects, in
     * list order. For example, one group of two objects gives [{"type":"T","objects":["a","b"]}].
     * The LinkedHashMap keeps "type" before "objects", and an empty list gives [].
     */
    private static String toJson(List<ReportObjectContainer> containers) throws JsonProcessingException {
        List<Map<String, Object>> json = new ArrayList<>();
        for (ReportObjectContainer container : containers) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("type", container.getAggregateTypeName());
            entry.put("objects", container.getResults().stream().map(reportObject -> reportObject.getObjectString()).collect(Collectors.toList()));
            json.add(entry);
        }
        return new ObjectMapper().writeValueAsString(json);
    }
}
