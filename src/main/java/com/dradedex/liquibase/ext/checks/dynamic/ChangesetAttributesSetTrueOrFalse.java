/*
 * Flags changeset attributes whose string value differs from the configured true or false value.
 * Several attributes may be checked at once, and the failure message adjusts for singular or
 * plural.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.ChangesetAttributes;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ChangesetAttributesSetTrueOrFalse extends AbstractChangesetAttributesRule {

    @Override
    protected boolean equalityCheck(String changesetAttribute, String searchString) {
        // Exact, case-sensitive string comparison, so a value of "TRUE" does not equal "true".
        return changesetAttribute.equals(searchString);
    }

    @Override
    protected String getFailureMessage(List<ChangesetAttributes> wrongAttributes, String searchString) {
        // More than one attribute switches the wording to "attributes ... are"; a single one uses
        // "attribute ... is".
        String pluralizedAttributes = wrongAttributes.size()>1?"attributes":"attribute";
        String isAre = wrongAttributes.size()>1?"are":"is";
        // The current value shown is the negation of the parsed required value: for a required
        // "true", the message reads "set to false, but should be set to true".
        return "The " + pluralizedAttributes + " '" + StringUtils.join(wrongAttributes, ", ")
            +"' " + isAre + " set to " + !Boolean.parseBoolean(searchString) + ", but should be set to " + searchString + ".";
    }

    @Override
    public String getShortName() {
        return "ChangesetAttributesSetTrueOrFalse";
    }

    @Override
    public Class<?> getPermittedType() {
        return Boolean.class;
    }

    @Override
    public String getDescription() {
        return "This check triggers when specified attributes do not match TRUE or FALSE, as configured by the user.";
    }

    @Override
    public boolean allowMultipleAttributes() {
        return true;
    }

    @Override
    public int getPriority() {
        return 505;
    }
}
