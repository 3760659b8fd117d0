/*
 * Records a check given by id and short name that was not recognized.
 */
package com.dradedex.liquibase.ext.checks.output;

import liquibase.logging.mdc.CustomMdcObject;

public class FormattedCheckUnrecognized implements CustomMdcObject {

    public String checkId;
    public String checkShortName;

}
