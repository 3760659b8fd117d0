/*
 * Supplies the context-specific pieces for a changeset check whose matching logic lives in
 * AbstractChangeSetParameterRegexCheck. These are the changeset's individual contexts, its
 * original context string when there is one, the label "Contexts" and the failure message text.
 * How the two views of the contexts are matched against the configured pattern is decided by that
 * base class.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.OperatorEnum;

import java.util.Optional;
import java.util.Set;

import liquibase.changelog.ChangeSet;

public class UserDefinedContextCheck extends AbstractChangeSetParameterRegexCheck {

    /**
     * The three %s slots take the context value, the operator's display name and the search
     * string. For example, context "dev" checked against "prod.*" reports 'dev' followed by the
     * operator's display name and 'prod.*'.
     */
    public static final String INVALID_LABEL_MESSAGE_TEMPLATE = "Changeset context: '%s' did not match the pattern: %s '%s'. Please review this context.";

    @Override
    public String getErrorMessage(String parameter, OperatorEnum operator, String searchString) {
        return String.format(INVALID_LABEL_MESSAGE_TEMPLATE, parameter, operator.displayName, searchString);
    }

    @Override
    public Set<String> getChangeSetParameters(ChangeSet changeSet) {
        return changeSet.getContextFilter().getContexts();
    }

    @Override
    public Optional<String> getAssembledChangeSetParameters(ChangeSet changeSet) {
        // ofNullable turns a missing original context string into an empty Optional instead of a
        // null.
        return Optional.ofNullable(changeSet.getContextFilter().getOriginalString());
    }

    @Override
    public String getSimpleName() {
        return "Contexts";
    }

    @Override
    public String getDescription() {
        return "This check confirms that a specific context or a context that matches a specific pattern is present on all changesets.";
    }

    @Override
    public String getShortName() {
        return "UserDefinedContextCheck";
    }

    @Override
    public String getName() {
        return "Check for User Defined Context";
    }

    @Override
    public int getPriority() {
        return 221;
    }
}
