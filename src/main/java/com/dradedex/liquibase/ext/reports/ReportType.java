/*
 * Names the three kinds of report: operation, drift and checks run.
 */
package com.dradedex.liquibase.ext.reports;

public enum ReportType {
    OPERATION,
    DRIFT,
    CHECKS_RUN
}
