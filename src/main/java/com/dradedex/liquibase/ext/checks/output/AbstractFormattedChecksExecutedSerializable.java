/*
 * Names the serialized fields of an executed check: identity, description, enabled flag, severity
 * and customizations, in that order. FormattedCheckExecuted supplies fields with these exact
 * names, and the serializer's comparator keeps this sequence in the output.
 */
package com.dradedex.liquibase.ext.checks.output;

import java.util.LinkedHashSet;
import java.util.Set;

import liquibase.serializer.AbstractLiquibaseSerializable;

public abstract class AbstractFormattedChecksExecutedSerializable extends AbstractLiquibaseSerializable {

    @Override
    public Set<String> getSerializableFields() {
        Set<String> fieldNames = new LinkedHashSet<>();
        fieldNames.add("checkName");
        fieldNames.add("checkShortName");
        fieldNames.add("description");
        fieldNames.add("enabled");
        fieldNames.add("severity");
        fieldNames.add("customizations");
        return fieldNames;
    }

}
