/*
 * Carries target and source URLs and platform versions for a drift report, and exposes each URL
 * either through JdbcConnection.sanitizeUrl or through the inherited getVisibleUrl.
 */
package com.dradedex.liquibase.ext.reports.drift.parameters;

import liquibase.database.jvm.JdbcConnection;
import liquibase.report.DatabaseInfo;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class DriftReportDatabaseInfo extends DatabaseInfo {

    /**
     * These URL fields get no generated getters, so the raw values are reached only through the
     * methods below.
     */
    private final String targetUrl;
    private final String sourceUrl;
    @Getter
    private final String targetPlatformVersion;
    @Getter
    private final String referencePlatformVersion;

    public String getTargetUrl() {
        return JdbcConnection.sanitizeUrl(this.targetUrl);
    }

    public String getSourceUrl() {
        return JdbcConnection.sanitizeUrl(this.sourceUrl);
    }

    public String getVisibleTargetUrl() {
        return this.getVisibleUrl(this.targetUrl);
    }

    public String getVisibleSourceUrl() {
        return this.getVisibleUrl(this.sourceUrl);
    }
}
