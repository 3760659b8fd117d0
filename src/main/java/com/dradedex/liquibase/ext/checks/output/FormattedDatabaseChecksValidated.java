/*
 * Groups validated database objects by type, with a count and the object names. Its fields are
 * serialized as objecttype, count, objects.
 */
package com.dradedex.liquibase.ext.checks.output;

import java.util.ArrayList;
import java.util.List;

import liquibase.logging.mdc.CustomMdcObject;

public class FormattedDatabaseChecksValidated extends AbstractFormattedDatabaseChecksValidatedSerializable implements CustomMdcObject {

    public String objecttype;
    public int count;
    public List<String> objects = new ArrayList<>();

    @Override
    public String getSerializedObjectName() {
        return null;
    }

    @Override
    public String getSerializedObjectNamespace() {
        return null;
    }

}
