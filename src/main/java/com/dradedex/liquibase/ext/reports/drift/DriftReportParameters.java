/*
 * Groups the report, database and diff information of a drift report into one holder with final
 * fields. The constructor stores each reference as given, and each getter returns that same
 * object.
 */
package com.dradedex.liquibase.ext.reports.drift;

import com.dradedex.liquibase.ext.reports.drift.parameters.DatabaseInfo;
import com.dradedex.liquibase.ext.reports.drift.parameters.DiffInfo;
import com.dradedex.liquibase.ext.reports.drift.parameters.ReportInfo;

public class DriftReportParameters {
    private final ReportInfo reportInfo;
    private final DatabaseInfo databaseInfo;
    private final DiffInfo diffInfo;

    public ReportInfo getReportInfo() {
        return reportInfo;
    }

    public DatabaseInfo getDatabaseInfo() {
        return databaseInfo;
    }

    public DiffInfo getDiffInfo() {
        return diffInfo;
    }

    /**
     * No argument is checked, so a null part passed here comes back as null from its getter.
     */
    public DriftReportParameters(ReportInfo reportInfo, DatabaseInfo databaseInfo, DiffInfo diffInfo) {
        this.reportInfo = reportInfo;
        this.databaseInfo = databaseInfo;
        this.diffInfo = diffInfo;
    }
}
