/*
 * Describes one executed check with its names, description, enabled flag, severity and parameter
 * customizations. Its serialized field order comes from
 * AbstractFormattedChecksExecutedSerializable.
 */
package com.dradedex.liquibase.ext.checks.output;

import java.util.ArrayList;
import java.util.List;

import liquibase.logging.mdc.CustomMdcObject;

public class FormattedCheckExecuted extends AbstractFormattedChecksExecutedSerializable implements CustomMdcObject {

    public String checkName;
    public String checkShortName;
    public String description;
    public boolean enabled;
    public String severity;
    public List<FormattedCheckParameter> customizations = new ArrayList<>();

    /**
     * A null name leaves this model under a null key, which convertToMap unwraps when it appears
     * in a list.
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
