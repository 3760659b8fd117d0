/*
 * Immutable holder for the URLs and platform versions of a target and a source connection; every
 * field is final and is set only by the constructor.
 */
package com.dradedex.liquibase.ext.reports.drift.parameters;

import liquibase.database.jvm.JdbcConnection;

/**
 * Represents information about a database.
 */
public class DatabaseInfo {

    /**
     * Raw URLs are read back only through JdbcConnection.sanitizeUrl, so their getters return the
     * sanitized form rather than the stored text.
     */
    private final String targetUrl;
    private final String sourceUrl;
    /**
     * Visible URLs are returned exactly as given, with no sanitizing, so callers must pass them in
     * already in displayable form.
     */
    private final String visibleTargetUrl;
    private final String visibleSourceUrl;
    private final String targetPlatformVersion;
    private final String referencePlatformVersion;

    public String getTargetUrl() {
        return JdbcConnection.sanitizeUrl(targetUrl);
    }

    public String getSourceUrl() {
        return JdbcConnection.sanitizeUrl(sourceUrl);
    }

    public DatabaseInfo(String targetUrl, String sourceUrl, String visibleTargetUrl, String visibleSourceUrl, String targetPlatformVersion, String referencePlatformVersion) {
        this.targetUrl = targetUrl;
        this.sourceUrl = sourceUrl;
        this.visibleTargetUrl = visibleTargetUrl;
        this.visibleSourceUrl = visibleSourceUrl;
        this.targetPlatformVersion = targetPlatformVersion;
        this.referencePlatformVersion = referencePlatformVersion;
    }

    public String getVisibleTargetUrl() {
        return this.visibleTargetUrl;
    }

    public String getVisibleSourceUrl() {
        return this.visibleSourceUrl;
    }

    public String getTargetPlatformVersion() {
        return this.targetPlatformVersion;
    }

    public String getReferencePlatformVersion() {
        return this.referencePlatformVersion;
    }
}
