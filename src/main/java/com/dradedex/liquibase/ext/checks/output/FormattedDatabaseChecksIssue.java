/*
 * Holds one issue raised by a check on a database object: the object's name, type and location,
 * the check's names, severity, return code and message. It is tagged as a plain map, and
 * chainedCheckOutcomes keeps insertion order.
 */
package com.dradedex.liquibase.ext.checks.output;

import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.logging.mdc.CustomMdcObject;

public class FormattedDatabaseChecksIssue implements CustomMdcObject {

    public String databaseObjectName;
    public String databaseObjectType;
    public String databaseObjectLocation;
    public String checkName;
    public String checkShortName;
    public String checkSeverity;
    public int checkReturnCode;
    public String checkMessage;
    public String logicConditional;
    public Map<String, String> chainedCheckOutcomes = new LinkedHashMap<>();

}
