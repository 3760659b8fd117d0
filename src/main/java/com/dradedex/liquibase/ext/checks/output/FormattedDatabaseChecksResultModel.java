/*
 * Collects the result of one database checks run: counts, the target and its type, run context,
 * and lists of issues, validated object groups, and executed, unrecognized and scope-skipped
 * checks. The output order of these fields comes from
 * AbstractFormattedDatabaseChecksOutputSerializable. All lists start empty.
 */
package com.dradedex.liquibase.ext.checks.output;

import com.dradedex.liquibase.ext.rules.api.SeverityEnum;

import java.util.ArrayList;
import java.util.List;

import liquibase.logging.mdc.CustomMdcObject;

public class FormattedDatabaseChecksResultModel extends AbstractFormattedDatabaseChecksOutputSerializable implements CustomMdcObject {

    public String executionDate;
    public String checksSettingsFile;
    public int executedChecksCount;
    public int returnCode;
    public int issueCount;
    public int databaseObjectsValidatedCount;
    public int unparseableDatabaseObjectsCount;
    /**
     * A boxed Boolean, unlike the changelog model's boolean, so it stays null until it is set.
     */
    public Boolean hasProLicense;
    public String target;
    public String targetType;
    public String username;
    public String productVersion;
    public String integration;
    public List<FormattedDatabaseChecksIssue> issues = new ArrayList<>();
    public List<FormattedDatabaseChecksValidated> databaseObjectsValidated = new ArrayList<>();
    public List<FormattedCheckExecuted> executedChecks = new ArrayList<>();
    public List<FormattedCheckUnrecognized> unrecognizedChecks = new ArrayList<>();
    public List<FormattedCheckSkippedBecauseOfScope> skippedBecauseOfScope = new ArrayList<>();
    /**
     * Not named in getSerializableFields, so it is left out when fields are written by name.
     */
    public SeverityEnum maxSeverity;

    @Override
    public String getSerializedObjectName() {
        return null;
    }

    @Override
    public String getSerializedObjectNamespace() {
        return null;
    }

}
