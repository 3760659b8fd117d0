/*
 * Builds an UpdateReport from the given name, path and parameters and renders it at once, under
 * the results key "updateReport" and the command name "update report", with update and updateCount
 * as its reported commands.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.reports.update.UpdateReport;

import liquibase.report.UpdateReportParameters;

public class UpdateReportGenerator extends AbstractUpdateRollbackReportGenerator<UpdateReportParameters> {

    @Override
    public void generateReport(String name, String path, UpdateReportParameters reportParameters) {
        new UpdateReport(name, path, reportParameters).generateReport();
    }

    @Override
    public String getResultsBuilderReportKey() {
        return "updateReport";
    }

    @Override
    public String[] getCommandName() {
        return new String[]{"update report"};
    }

    @Override
    protected String[][] getReportedCommandNames() {
        // Each inner array holds one command name, so two commands are listed: update and
        // updateCount.
        return new String[][]{{"update"}, {"updateCount"}};
    }
}
