/*
 * Builds an UpdateToTagReport from the given name, path and parameters and renders it at once,
 * with updateToTag as its only reported command.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.reports.update.UpdateToTagReport;

import liquibase.report.UpdateReportParameters;

public class UpdateToTagReportGenerator extends AbstractUpdateRollbackReportGenerator<UpdateReportParameters> {

    @Override
    public void generateReport(String name, String path, UpdateReportParameters reportParameters) {
        new UpdateToTagReport(name, path, reportParameters).generateReport();
    }

    @Override
    public String getResultsBuilderReportKey() {
        // This is the same "updateReport" key that the plain update report generator returns, so
        // both generators use one results key.
        return "updateReport";
    }

    @Override
    public String[] getCommandName() {
        return new String[]{"update to tag report"};
    }

    @Override
    protected String[][] getReportedCommandNames() {
        return new String[][]{{"updateToTag"}};
    }
}
