/*
 * Generates the report for the checks run command by building a ChecksRunReport from the changelog
 * table name, output path and parameters. It registers that report under the results key
 * checksRunReport.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.reports.checks.ChecksRunReport;
import com.dradedex.liquibase.ext.reports.checks.ChecksRunReportParameters;

public class ChecksRunReportGenerator extends AbstractUpdateRollbackReportGenerator<ChecksRunReportParameters> {

    @Override
    public void generateReport(String databaseChangeLogTableName, String reportPath, ChecksRunReportParameters reportParameters) {
        new ChecksRunReport(databaseChangeLogTableName, reportPath, reportParameters).generateReport();
    }

    @Override
    public String getResultsBuilderReportKey() {
        return "checksRunReport";
    }

    @Override
    public String[] getCommandName() {
        return new String[]{"checks run report"};
    }

    @Override
    protected String[][] getReportedCommandNames() {
        // Each inner array is one command given as words, here checks followed by run.
        return new String[][]{{"checks", "run"}};
    }
}
