/*
 * Collects the result of one changelog checks run: counts, run context and detail lists of issues,
 * validated, unparseable and unlicensed changesets, and executed, unrecognized and scope-skipped
 * checks. Field order in the output comes from AbstractFormattedChangelogChecksOutputSerializable.
 * Every list starts empty, so callers can add to it without a null check.
 */
package com.dradedex.liquibase.ext.checks.output;

import com.dradedex.liquibase.ext.rules.api.SeverityEnum;

import java.util.ArrayList;
import java.util.List;

import liquibase.logging.mdc.CustomMdcObject;

public class FormattedChangelogChecksResultModel extends AbstractFormattedChangelogChecksOutputSerializable implements CustomMdcObject {

    public String executionDate;
    public String checksSettingsFile;
    public int executedChecksCount;
    public int returnCode;
    public int changesetsValidatedCount;
    public int issueCount;
    public int unparseableChangesetsCount;
    public int unlicensedChangesetsCount;
    public boolean hasProLicense;
    public String changelogFilePath;
    public String username;
    public String productVersion;
    public String integration;
    public List<FormattedChangelogChecksIssue> issues = new ArrayList<>();
    public List<FormattedChangesetValidated> changesetsValidated = new ArrayList<>();
    public List<FormattedCheckExecuted> executedChecks = new ArrayList<>();
    public List<FormattedUnparseableChangeset> unparseableChangesets = new ArrayList<>();
    public List<FormattedUnlicensedChangeset> unlicensedChangesets = new ArrayList<>();
    public List<FormattedCheckUnrecognized> unrecognizedChecks = new ArrayList<>();
    public List<FormattedCheckSkippedBecauseOfScope> skippedBecauseOfScope = new ArrayList<>();
    /**
     * Not named in getSerializableFields, so it is left out when the model is written by those
     * names.
     */
    public SeverityEnum maxSeverity;

    /**
     * A null name makes the serializer wrap this model under a null key.
     * FormattedChecksOutputSerializer strips that wrapper both for list elements and at the top
     * level.
     */
    @Override
    public String getSerializedObjectName() {
        return null;
    }

    @Override
    public String getSerializedObjectNamespace() {
        return null;
    }

}
