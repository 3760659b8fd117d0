/*
 * Lists the field names written out for a changelog check result, in the order they appear in the
 * output: summary values first, then run context, then the detail lists.
 * FormattedChecksOutputSerializer's comparator sorts keys by their position in this set. For
 * example, returnCode (added third) comes before issues (added fourteenth), so changing the order
 * of these adds changes the report layout.
 */
package com.dradedex.liquibase.ext.checks.output;

import java.util.LinkedHashSet;
import java.util.Set;

import liquibase.serializer.AbstractLiquibaseSerializable;

public abstract class AbstractFormattedChangelogChecksOutputSerializable extends AbstractLiquibaseSerializable {

    @Override
    public Set<String> getSerializableFields() {
        // A LinkedHashSet keeps insertion order, which the comparator relies on. Each name must
        // match a public field of the subclass, and maxSeverity is not named here.
        Set<String> fieldNames = new LinkedHashSet<>();
        fieldNames.add("executionDate");
        fieldNames.add("checksSettingsFile");
        fieldNames.add("returnCode");
        fieldNames.add("changesetsValidatedCount");
        fieldNames.add("executedChecksCount");
        fieldNames.add("issueCount");
        fieldNames.add("unparseableChangesetsCount");
        fieldNames.add("unlicensedChangesetsCount");
        fieldNames.add("hasProLicense");
        fieldNames.add("changelogFilePath");
        fieldNames.add("username");
        fieldNames.add("productVersion");
        fieldNames.add("integration");
        fieldNames.add("issues");
        fieldNames.add("changesetsValidated");
        fieldNames.add("executedChecks");
        fieldNames.add("unparseableChangesets");
        fieldNames.add("unlicensedChangesets");
        fieldNames.add("unrecognizedChecks");
        fieldNames.add("skippedBecauseOfScope");
        return fieldNames;
    }

}
