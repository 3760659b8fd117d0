/*
 * Report subclass that passes name, path and parameters unchanged to UpdateReport and only
 * supplies its own HTML template name.
 */
package com.dradedex.liquibase.ext.reports.update;

import liquibase.report.UpdateReportParameters;

public class UpdateToTagReport extends UpdateReport {
    private static final String TEMPLATE_NAME = "update-report.html";

    public UpdateToTagReport(String name, String path, UpdateReportParameters updateReportParameters) {
        super(name, path, updateReportParameters);
    }

    @Override
    protected String getTemplateName() {
        return TEMPLATE_NAME;
    }
}
