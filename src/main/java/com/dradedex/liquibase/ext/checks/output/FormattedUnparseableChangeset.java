/*
 * Links a changeset id that could not be parsed to the checks skipped for it. The list starts
 * empty.
 */
package com.dradedex.liquibase.ext.checks.output;

import java.util.ArrayList;
import java.util.List;

import liquibase.logging.mdc.CustomMdcObject;

public class FormattedUnparseableChangeset implements CustomMdcObject {

    public String changesetId;
    public List<FormattedCheckSkipped> skipped = new ArrayList<>();

}
