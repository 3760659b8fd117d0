/*
 * Holds the values of one drift report in final fields: drift flags, the missing, unexpected and
 * changed object lists with their JSON and count text, a unified SQL diff, and the filter settings
 * used. Lombok generates a getter for each field and one constructor that takes every field.
 */
package com.dradedex.liquibase.ext.reports.drift.parameters;

import com.dradedex.liquibase.ext.reports.drift.ReportObjectContainer;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The generated constructor takes its arguments in the order the fields are declared, so
 * reordering or inserting fields changes every caller.
 */
@Getter
@RequiredArgsConstructor
public class DiffInfo {
    private final Boolean foundDrift;
    private final Boolean hasMissing;
    private final Boolean hasUnexpected;
    private final Boolean hasChanged;

    private final List<ReportObjectContainer> missing;
    private final List<ReportObjectContainer> unexpected;
    private final List<ReportObjectContainer> changed;
    private final String jsonMissing;
    private final String jsonUnexpected;
    private final String jsonChanged;

    private final String unifiedSqlDiff;

    /**
     * Counts are held as String values, not numbers.
     */
    private final String numberMissing;
    private final String numberUnexpected;
    private final String numberChanged;

    private final String schemas;
    private final String diffTypes;
    private final String excludeObjects;
    private final String includeObjects;

    private final Boolean includeSchema;
    private final Boolean includeCatalog;
    private final Boolean includeTablespace;
}
