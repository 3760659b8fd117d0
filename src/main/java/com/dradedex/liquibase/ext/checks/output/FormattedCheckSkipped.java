package com.dradedex.liquibase.ext.checks.output;

import liquibase.logging.mdc.CustomMdcObject;

/**
 * A check skipped for one changeset, by name and short name.
 */
public class FormattedCheckSkipped implements CustomMdcObject {

    public String checkName;
    public String checkShortName;

}
