/*
 * Describes the "Checks Run" report to the AbstractReport base. It supplies the parameters object,
 * the template checks-run-report.html under liquibase/html, the display name and the CHECKS_RUN
 * type.
 */
package com.dradedex.liquibase.ext.reports.checks;

import com.dradedex.liquibase.ext.reports.AbstractReport;
import com.dradedex.liquibase.ext.reports.ReportType;

public class ChecksRunReport extends AbstractReport {

    private static final String TEMPLATE_RESOURCE_ROOT = "liquibase/html";
    private static final String TEMPLATE_NAME = "checks-run-report.html";

    private final ChecksRunReportParameters rollbackReportParameters;
	
    /**
     * The parameters are stored as given and returned unchanged by getReportParameters.
     */
    public ChecksRunReport(String name, String path, ChecksRunReportParameters rollbackReportParameters) {
        super(name, path);
        this.rollbackReportParameters = rollbackReportParameters;
    }

    @Override
    protected Object getReportParameters() {
        return rollbackReportParameters;
    }

    @Override
    protected String getTemplateName() {
        return TEMPLATE_NAME;
    }

    @Override
    protected String getTemplateResourceRoot() {
        return TEMPLATE_RESOURCE_ROOT;
    }

    @Override
    public String getReportTypeName() {
        return "Checks Run";
    }

	@Override
	public ReportType getReportType() {
		return ReportType.CHECKS_RUN;
	}

}
