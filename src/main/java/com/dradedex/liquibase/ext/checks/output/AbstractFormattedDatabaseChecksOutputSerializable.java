/*
 * Lists the serialized fields of a database check result, in output order. It follows the
 * changelog list but adds target and targetType and drops the unparseable and unlicensed changeset
 * entries. Names must match FormattedDatabaseChecksResultModel's public fields, and maxSeverity is
 * not among them. The serializer's comparator sorts keys by their position in this set.
 */
package com.dradedex.liquibase.ext.checks.output;

import java.util.LinkedHashSet;
import java.util.Set;

import liquibase.serializer.AbstractLiquibaseSerializable;

public abstract class AbstractFormattedDatabaseChecksOutputSerializable extends AbstractLiquibaseSerializable {

    @Override
    public Set<String> getSerializableFields() {
        Set<String> fieldNames = new LinkedHashSet<>();
        fieldNames.add("executionDate");
        fieldNames.add("checksSettingsFile");
        fieldNames.add("returnCode");
        fieldNames.add("databaseObjectsValidatedCount");
        fieldNames.add("executedChecksCount");
        fieldNames.add("issueCount");
        fieldNames.add("unparseableDatabaseObjectsCount");
        fieldNames.add("hasProLicense");
        fieldNames.add("target");
        fieldNames.add("targetType");
        fieldNames.add("username");
        fieldNames.add("productVersion");
        fieldNames.add("integration");
        fieldNames.add("issues");
        fieldNames.add("databaseObjectsValidated");
        fieldNames.add("executedChecks");
        fieldNames.add("unrecognizedChecks");
        fieldNames.add("skippedBecauseOfScope");
        return fieldNames;
    }

}
