package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.helpers.VisibleReportCommandArguments;
import com.dradedex.liquibase.ext.reports.ReportArguments;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import liquibase.command.AbstractCommandStep;
import liquibase.command.CleanUpCommandStep;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;

/**
 * Writes the report of a command from the parameters object that the command's own step adds to
 * the results under {@link #getResultsBuilderReportKey()}. The step joins the pipelines of
 * {@link #getReportedCommandNames()} ahead of their main step, and writes the report in cleanUp,
 * which runs after the main step has finished, whether it succeeded or failed.
 */
public abstract class AbstractUpdateRollbackReportGenerator<T> extends AbstractCommandStep implements CleanUpCommandStep {

    /**
     * Lower than the order of the commands' own steps (ORDER_DEFAULT), so cleanUp comes after theirs.
     */
    private static final int ORDER = ORDER_DEFAULT - 500;

    public abstract void generateReport(String name, String path, T reportParameters);

    public abstract String getResultsBuilderReportKey();

    /**
     * The name of this internal step's own command.
     */
    public abstract String[] getCommandName();

    /**
     * The commands whose report this step writes.
     */
    protected String[][] getReportedCommandNames() {
        return new String[0][];
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{getCommandName()};
    }

    @Override
    public int getOrder(CommandDefinition commandDefinition) {
        for (String[] reportedCommandName : getReportedCommandNames()) {
            if (Arrays.equals(reportedCommandName, commandDefinition.getName())) {
                return ORDER;
            }
        }
        return super.getOrder(commandDefinition);
    }

    @Override
    public boolean isInternal() {
        return true;
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        return Collections.singletonList(VisibleReportCommandArguments.class);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        // The report is written in cleanUp, once the command's own step has added its parameters.
    }

    @Override
    @SuppressWarnings("unchecked")
    public void cleanUp(CommandResultsBuilder resultsBuilder) {
        if (!isReportEnabled(resultsBuilder)) {
            return;
        }
        T reportParameters = (T) resultsBuilder.getResult(getResultsBuilderReportKey());
        if (reportParameters == null) {
            return;
        }
        ReportArguments reportArguments = getReportArguments(resultsBuilder);
        generateReport(formatReportName(reportArguments.getName(), new Date()), reportArguments.getPath(), reportParameters);
    }

    /**
     * The date pattern in a report name, as in the default "Update-report-dd-MMM-yyyy-HHmmss", is
     * replaced with the date.
     */
    static String formatReportName(String name, Date date) {
        String pattern = VisibleReportCommandArguments.DEFAULT_REPORT_NAME_DATE_FORMAT;
        return name.replace(pattern, new SimpleDateFormat(pattern).format(date));
    }

    private static boolean isReportEnabled(CommandResultsBuilder resultsBuilder) {
        ReportArguments reportArguments = getReportArguments(resultsBuilder);
        return reportArguments != null && Boolean.TRUE.equals(reportArguments.getEnabled());
    }

    private static ReportArguments getReportArguments(CommandResultsBuilder resultsBuilder) {
        return (ReportArguments) resultsBuilder.getCommandScope().getDependency(VisibleReportCommandArguments.class);
    }
}
