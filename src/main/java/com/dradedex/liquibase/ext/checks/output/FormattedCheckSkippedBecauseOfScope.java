/*
 * Records a check with its conditional logic, plus the names of checks that were skipped because
 * of scope.
 */
package com.dradedex.liquibase.ext.checks.output;

import java.util.ArrayList;
import java.util.List;

public class FormattedCheckSkippedBecauseOfScope {

    public String name;
    public String shortName;
    public String logicConditional;
    public List<String> skippedChecks = new ArrayList<>();

}
