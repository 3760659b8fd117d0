/*
 * Fixes the serialized fields of the top-level checks output as checksRun followed by
 * checksReport. The insertion order of the LinkedHashSet becomes the key order the serializer
 * writes.
 */
package com.dradedex.liquibase.ext.checks.output;

import java.util.LinkedHashSet;
import java.util.Set;

import liquibase.serializer.AbstractLiquibaseSerializable;

public abstract class AbstractFormattedChecksOutputSerializable extends AbstractLiquibaseSerializable {

    @Override
    public Set<String> getSerializableFields() {
        Set<String> fieldNames = new LinkedHashSet<>();
        fieldNames.add("checksRun");
        fieldNames.add("checksReport");
        return fieldNames;
    }

}
