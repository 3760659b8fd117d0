/*
 * Names the two result lists of FormattedChecksReportResultModel, changelogChecks then
 * databaseChecks, as its serialized fields. The output keys follow this order rather than
 * alphabetical order.
 */
package com.dradedex.liquibase.ext.checks.output;

import java.util.LinkedHashSet;
import java.util.Set;

import liquibase.serializer.AbstractLiquibaseSerializable;

public abstract class AbstractFormattedChecksReportSerializable extends AbstractLiquibaseSerializable {

    @Override
    public Set<String> getSerializableFields() {
        Set<String> fieldNames = new LinkedHashSet<>();
        fieldNames.add("changelogChecks");
        fieldNames.add("databaseChecks");
        return fieldNames;
    }

}
