/*
 * Combines the changelog and database check results into one report, with changelogChecks then
 * databaseChecks as its serialized fields. Both lists start empty.
 */
package com.dradedex.liquibase.ext.checks.output;

import java.util.ArrayList;
import java.util.List;

import liquibase.logging.mdc.CustomMdcObject;

public class FormattedChecksReportResultModel extends AbstractFormattedChecksReportSerializable implements CustomMdcObject {

    public List<FormattedChangelogChecksResultModel> changelogChecks = new ArrayList<>();
    public List<FormattedDatabaseChecksResultModel> databaseChecks = new ArrayList<>();

    /**
     * A null name means FormattedChecksOutputSerializer.serialize returns the inner object without
     * the "null" wrapper.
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
