/*
 * Mirror of ObjectNamePatternMatch built on the same AbstractObjectNamingRule logic: the match
 * result is inverted before it is returned. The failure message, the short name
 * ObjectNameMustNotMatch, priority 85 and the PROVIDED extension are otherwise parallel to the
 * matching rule.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.OperatorEnum;
import com.dradedex.liquibase.ext.rules.api.Extension;

public class ObjectNamePatternNotMatch extends AbstractObjectNamingRule {

    /**
     * Negating the result is the only behavioural difference from ObjectNamePatternMatch, so a
     * name that matches the pattern yields false here.
     */
    @Override
    public boolean operatorMatchCallback(boolean matches) {
        return !matches;
    }

    @Override
    public String getFailureMessage(ObjectTypesEnum objectType, OperatorEnum operatorEnum, String searchString, String message, String objectName) {
        return "Object type " + objectType.toString() + " name does NOT match the supplied pattern: " + operatorEnum.displayName + " \"" + searchString + "\". Please review " + message + " for proper configuration.";
    }

    @Override
    public String getDescription() {
        return "This check confirms the listed object names do not match the supplied pattern.";
    }

    @Override
    public String getShortName() {
        return "ObjectNameMustNotMatch";
    }

    @Override
    public int getPriority() {
        return 85;
    }

    @Override
    public Extension getExtension() {
        return Extension.PROVIDED;
    }
}
