/*
 * Builds the HTML drift report by supplying the drift-report.html template under liquibase/html, a
 * parameters object and the DRIFT report type to the base report class. It then post-processes the
 * rendered HTML by splicing two further classpath HTML resources into marker comments.
 * getReportString must call the superclass first, because the splicing works on the text that
 * rendering produced.
 */
package com.dradedex.liquibase.ext.reports.drift;

import com.dradedex.liquibase.ext.reports.AbstractReport;
import com.dradedex.liquibase.ext.reports.ReportType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import liquibase.Scope;
import liquibase.util.StreamUtil;

public class DriftReport extends AbstractReport {

    private static final String TEMPLATE_RESOURCE_ROOT = "liquibase/html";
    private static final String TEMPLATE_NAME = "drift-report.html";

    private final DriftReportParameters driftReportParameters;

    public DriftReport(String snapshotFile, String outputFile,
                       DriftReportParameters driftReportParameters) {
        super(snapshotFile, outputFile);
        this.driftReportParameters = driftReportParameters;
    }

    @Override
    protected Object getReportParameters() {
        return driftReportParameters;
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
        return "Drift";
    }

    @Override
    public ReportType getReportType() {
        return ReportType.DRIFT;
    }

    @Override
    public String getReportString() throws IOException {
        String reportString = super.getReportString();

        // A null rendering is returned as is, and the extra resources are never opened.
        if (reportString != null) {
            try {
                // Both snippets are looked up through the thread's context class loader, so they
                // must be reachable on that loader's classpath under the same root as the
                // template.
                ClassLoader classloader = Thread.currentThread().getContextClassLoader();
                try (InputStream footerStream = classloader.getResourceAsStream(TEMPLATE_RESOURCE_ROOT + "/drift-report-header.html");
                     InputStream headerImageStream = classloader.getResourceAsStream(TEMPLATE_RESOURCE_ROOT + "/liquibase-header-img-snippet.html")) {

                    // The content of drift-report-header.html fills the styling-and-script marker,
                    // and the header-image snippet fills the other marker. String.replace swaps
                    // every exact occurrence of each marker text.
                    reportString = reportString.replace("<!-- styling and javascript placeholder 16fce428-a19f-468e-9512-9a490b3b602d -->", StreamUtil.readStreamAsString(footerStream, StandardCharsets.UTF_8.toString()));
                    reportString = reportString.replace("<!-- header image placeholder 9288b8b9-dc31-4cdc-a806-330e1a147637 -->", StreamUtil.readStreamAsString(headerImageStream, StandardCharsets.UTF_8.toString()));
                }
            } catch (Exception e) {
                // Failures are logged rather than thrown. The caller then gets whatever had been
                // replaced so far, for example the styling inserted but the image marker still
                // present.
                Scope.getCurrentScope().getLog(getClass()).severe("Failed to load the javascript and css dependencies for the generated drift report.", e);
            }
        }
        return reportString;
    }


}
