/*
 * Pairs an aggregate type name with its list of report objects. The list is stored and returned as
 * the same reference, so changes made through getResults are seen by this container.
 */
package com.dradedex.liquibase.ext.reports.drift;

import java.util.List;

public class ReportObjectContainer {
    private final String aggregateTypeName;
    private final List<ReportObject> results;

    public String getAggregateTypeName() {
        return aggregateTypeName;
    }

    public List<ReportObject> getResults() {
        return results;
    }

    public ReportObjectContainer(String aggregateTypeName, List<ReportObject> results) {
        this.aggregateTypeName = aggregateTypeName;
        this.results = results;
    }
}
