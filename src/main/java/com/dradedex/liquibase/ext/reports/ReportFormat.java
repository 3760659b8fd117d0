/*
 * Names the output formats for reports; HTML is the only one.
 */
package com.dradedex.liquibase.ext.reports;

public enum ReportFormat {
    HTML
}
