/*
 * Flags a changeset attribute whose value does not fully match a user-supplied regular expression,
 * with only one attribute allowed per configured check.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.ChangesetAttributes;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ChangesetAttributesAndValue extends AbstractChangesetAttributesRule {

    @Override
    protected boolean equalityCheck(String changesetAttribute, String searchString) {
        // Pattern.matches needs the whole value to match, so the pattern "dev" rejects "devops";
        // the pattern is compiled again on each call.
        return Pattern.matches(searchString, changesetAttribute);
    }

    @Override
    protected String getFailureMessage(List<ChangesetAttributes> wrongAttributes, String searchString) {
        // The offending attributes are joined with ", " and shown with the raw pattern.
        return "The attribute '" + StringUtils.join(wrongAttributes, ", ") + "' does not match the required pattern '" + searchString + "'.";
    }

    @Override
    public String getShortName() {
        return "ChangesetAttributesAndValue";
    }

    @Override
    public Class<?> getPermittedType() {
        return String.class;
    }

    @Override
    public String getDescription() {
        return "This check triggers when specified attributes do not match the user-supplied string or regex pattern.";
    }

    @Override
    public boolean allowMultipleAttributes() {
        return false;
    }

    @Override
    public int getPriority() {
        return 512;
    }
}
