/*
 * Writes the rollback report through RollbackReport after rollback, rollbackCount or
 * rollbackToDate has run, using the parameters stored under rollbackReport. The inherited cleanUp
 * does the enabled check, the name formatting and the timing.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.reports.RollbackReport;

import liquibase.report.RollbackReportParameters;

public class RollbackReportGenerator extends AbstractUpdateRollbackReportGenerator<RollbackReportParameters> {

    @Override
    public void generateReport(String name, String path, RollbackReportParameters reportParameters) {
        new RollbackReport(name, path, reportParameters).generateReport();
    }

    @Override
    public String getResultsBuilderReportKey() {
        return "rollbackReport";
    }

    @Override
    public String[] getCommandName() {
        return new String[]{"rollback report"};
    }

    @Override
    protected String[][] getReportedCommandNames() {
        return new String[][]{{"rollback"}, {"rollbackCount"}, {"rollbackToDate"}};
    }
}
