/*
 * Declares objecttype, count and objects as the serialized fields of one validated-object group,
 * in that order. The all-lowercase objecttype matches the field name in
 * FormattedDatabaseChecksValidated exactly.
 */
package com.dradedex.liquibase.ext.checks.output;

import java.util.LinkedHashSet;
import java.util.Set;

import liquibase.serializer.AbstractLiquibaseSerializable;

public abstract class AbstractFormattedDatabaseChecksValidatedSerializable extends AbstractLiquibaseSerializable {

    @Override
    public Set<String> getSerializableFields() {
        Set<String> fieldNames = new LinkedHashSet<>();
        fieldNames.add("objecttype");
        fieldNames.add("count");
        fieldNames.add("objects");
        return fieldNames;
    }

}
