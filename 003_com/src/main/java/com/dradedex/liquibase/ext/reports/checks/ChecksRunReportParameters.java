package com.dradedex.liquibase.ext.reports.checks;

/**
 * The report data of a checks run. The settings code only hands it on.
 */
public class ChecksRunReportParameters {
}
