/*
 * Configures a rollback report on top of the shared base report class, supplying a fixed template
 * name, a fixed resource root and the parameters object given at construction.
 */
package com.dradedex.liquibase.ext.reports;

import liquibase.report.RollbackReportParameters;

public class RollbackReport extends AbstractReport {

    /**
     * The template is looked up as "rollback-report.html" under this root.
     */
    private static final String TEMPLATE_RESOURCE_ROOT = "liquibase/html";
    private static final String TEMPLATE_NAME = "rollback-report.html";

    /**
     * Stored as passed: the constructor neither copies nor checks it, so a null here is returned
     * unchanged by getReportParameters.
     */
    private final RollbackReportParameters rollbackReportParameters;

    public RollbackReport(String name, String path, RollbackReportParameters rollbackReportParameters) {
        super(name, path);
        this.rollbackReportParameters = rollbackReportParameters;
    }

    @Override
    protected Object getReportParameters() {
        // This parameters object is what the template is rendered against.
        return this.rollbackReportParameters;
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
        // Fixed type label, independent of the name passed to the constructor.
        return "Rollback";
    }
}
