package com.dradedex.liquibase.ext.reports.update;

import com.dradedex.liquibase.ext.reports.AbstractReport;

import liquibase.report.UpdateReportParameters;

public class UpdateReport extends AbstractReport {
    private static final String TEMPLATE_RESOURCE_ROOT = "liquibase/html";
    private static final String TEMPLATE_NAME = "update-report.html";

    private final UpdateReportParameters updateReportParameters;

    /**
     * name and path go straight to the AbstractReport constructor, and the parameters are kept for
     * getReportParameters.
     */
    public UpdateReport(String name, String path, UpdateReportParameters updateReportParameters) {
        super(name, path);
        this.updateReportParameters = updateReportParameters;
    }

    /**
     * Returns the same UpdateReportParameters reference given to the constructor, without copying
     * it.
     */
    @Override
    protected Object getReportParameters() {
        return this.updateReportParameters;
    }

    /**
     * Together with getTemplateResourceRoot this names the template update-report.html under the
     * liquibase/html resource root.
     */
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
        return "Update";
    }
}
