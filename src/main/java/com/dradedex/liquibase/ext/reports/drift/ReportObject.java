package com.dradedex.liquibase.ext.reports.drift;

import liquibase.structure.DatabaseObject;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * One row of a drift report: the object's type name and text with the object and its containers.
 * Rows are map keys in UnifiedDiffUtil, so equality is by type and text.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode(of = {"type", "objectString"})
public class ReportObject {
    private final String type;
    private final String objectString;
    private final DatabaseObject databaseObject;
    private final DatabaseObject[] parentObjects;
}
