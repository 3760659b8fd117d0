/*
 * Holds one issue raised by a check on a changeset: the changeset's id, file and author, the
 * check's names, severity, return code and message. It has no serializable base class, and
 * FormattedChecksOutputSerializer tags it as a plain map.
 */
package com.dradedex.liquibase.ext.checks.output;

import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.logging.mdc.CustomMdcObject;

public class FormattedChangelogChecksIssue implements CustomMdcObject {

    public String changesetId;
    public String changesetFilePath;
    public String changesetAuthor;
    public String checkName;
    public String checkShortName;
    public String checkSeverity;
    public int checkReturnCode;
    public String checkMessage;
    public String logicConditional;
    /**
     * A LinkedHashMap keeps the outcomes in the order they were put in.
     */
    public Map<String, String> chainedCheckOutcomes = new LinkedHashMap<>();

}
