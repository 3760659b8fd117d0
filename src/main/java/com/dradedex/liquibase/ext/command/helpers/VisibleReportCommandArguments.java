/*
 * Resolves the report settings for a command run and publishes them to later steps in the same
 * pipeline. The static block registers four arguments under the reportvisible command. run reads
 * those arguments from the command scope, fills each unset one from ReportConfiguration, and
 * replaces the generic example name with one built from the running command's name. It then stores
 * the resulting ReportArguments as a dependency keyed by this class.
 */
package com.dradedex.liquibase.ext.command.helpers;

import com.dradedex.liquibase.ext.config.ReportConfiguration;
import com.dradedex.liquibase.ext.reports.ReportArguments;
import com.dradedex.liquibase.ext.reports.ReportFormat;
import com.dradedex.liquibase.ext.util.ProStringUtil;
import com.dradedex.liquibase.ext.util.ValueHandlerUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.AbstractArgumentCommandStep;
import liquibase.util.StringUtil;

@SuppressWarnings("java:S1192")
public class VisibleReportCommandArguments extends AbstractArgumentCommandStep {

    protected static final String[] COMMAND_NAME = {"reportvisible"};

    public static final CommandArgumentDefinition<String> REPORT_NAME;

    public static final CommandArgumentDefinition<String> REPORT_PATH;

    public static final CommandArgumentDefinition<Boolean> REPORT_ENABLED;

    public static final CommandArgumentDefinition<ReportFormat> REPORT_FORMAT;

    /**
     * The pattern is kept as literal text inside report names; this class never formats a date
     * with it.
     */
    public static final String DEFAULT_REPORT_NAME_DATE_FORMAT = "dd-MMM-yyyy-HHmmss";

    /**
     * Evaluates to report-dd-MMM-yyyy-HHmmss; run treats a resolved name equal to this as a
     * request for the command-specific default name.
     */
    public static final String REPORT_NAME_EXAMPLE = String.format("report-%s", DEFAULT_REPORT_NAME_DATE_FORMAT);

    static {
        CommandBuilder builder = new CommandBuilder(new String[][]{COMMAND_NAME});

        REPORT_ENABLED = builder.argument("reportEnabled", Boolean.class)
                .description(ProStringUtil.markWithPro("Enable or disable reporting."))
                .addAlias("reportsEnabled")
                .build();

        REPORT_NAME = builder.argument("reportName", String.class)
                .description(ProStringUtil.markWithPro("The name of the report."))
                .addAlias("reportsName")
                .build();

        REPORT_PATH = builder.argument("reportPath", String.class)
                .description(ProStringUtil.markWithPro("The path to the directory to generate the report."))
                .addAlias("reportsPath")
                .build();

        // Hidden from help output; the value handler converts the supplied value into a
        // ReportFormat through ValueHandlerUtil.getEnum, labelled Report Format.
        REPORT_FORMAT = builder.argument("reportFormat", ReportFormat.class)
                .description(ProStringUtil.markWithPro("The format of the report. Currently, can only be set to \"html\"."))
                .setValueHandler(reportFormat -> ValueHandlerUtil.getEnum(ReportFormat.class, reportFormat, "Report Format"))
                .addAlias("reportsFormat")
                .hidden()
                .build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public List<Class<?>> providedDependencies() {
        // Declares the object that run registers under this class key, so dependent steps can look
        // it up.
        return Collections.singletonList(VisibleReportCommandArguments.class);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();

        Boolean enabled = commandScope.getArgumentValue(REPORT_ENABLED);
        String name = commandScope.getArgumentValue(REPORT_NAME);
        // Computed before merging so it is ready if the resolved name turns out to be the example
        // placeholder.
        String defaultName = getDefaultReportName(resultsBuilder.getCommandScope().getCommand().getName());
        String path = commandScope.getArgumentValue(REPORT_PATH);
        ReportFormat format = commandScope.getArgumentValue(REPORT_FORMAT);

        ReportArguments arguments = handleArgumentHierarchy(enabled, name, path, format);

        // Only an exact match triggers the swap: with command name {"update"} the name becomes
        // Update-report-dd-MMM-yyyy-HHmmss, while any other name is kept.
        if (arguments.getName().equals(REPORT_NAME_EXAMPLE)) {
            arguments.setName(defaultName);
        }

        // Later steps retrieve the merged settings through this class key, which matches
        // providedDependencies.
        commandScope.provideDependency(VisibleReportCommandArguments.class, arguments);
    }

    /**
     * Each setting independently prefers the command argument and falls back to the global
     * ReportConfiguration value only when the argument is null; an empty string or false still
     * counts as set.
     */
    private ReportArguments handleArgumentHierarchy(Boolean cmdEnabled, String cmdName, String cmdPath, ReportFormat cmdFormat) {
        Boolean globalEnabled = (Boolean) ReportConfiguration.ENABLED.getCurrentValue();
        String globalName = (String) ReportConfiguration.NAME.getCurrentValue();
        String globalPath = (String) ReportConfiguration.PATH.getCurrentValue();
        ReportFormat globalFormat = (ReportFormat) ReportConfiguration.FORMAT.getCurrentValue();

        boolean enabledOverride = cmdEnabled != null;
        boolean nameOverride = cmdName != null;
        boolean pathOverride = cmdPath != null;
        boolean formatOverride = cmdFormat != null;

        Boolean enabledSetting = enabledOverride ? cmdEnabled : globalEnabled;
        String nameSetting = nameOverride ? cmdName : globalName;
        String pathSetting = pathOverride ? cmdPath : globalPath;
        ReportFormat formatSetting = formatOverride ? cmdFormat : globalFormat;

        // The last three flags are true when name, path or format came from the global
        // configuration rather than the command; enabled has no such flag.
        return new ReportArguments(enabledSetting, nameSetting, pathSetting,
                formatSetting, !nameOverride, !pathOverride, !formatOverride);
    }

    /**
     * Splits each non-null part on camel case, joins the words with hyphens, lowercases them,
     * joins the parts with hyphens and capitalises the first letter: {"update", "rollbackOnError"}
     * gives Update-rollback-on-error-report-dd-MMM-yyyy-HHmmss.
     */
    public static String getDefaultReportName(String[] commandName) {
        String command = Arrays.stream(commandName)
                .filter(Objects::nonNull)
                .map(camelCaseName -> StringUtil.join(StringUtil.splitCamelCase(camelCaseName), "-"))
                .map(String::toLowerCase)
                .collect(Collectors.joining("-"));

        return String.format("%s-report-%s", StringUtil.upperCaseFirst(command), DEFAULT_REPORT_NAME_DATE_FORMAT);
    }
}
