/*
 * Adapts the parent regex check to changeset labels by supplying each changeset's individual
 * labels, its assembled full-label string and a label-specific failure message.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.OperatorEnum;
import com.dradedex.liquibase.ext.rules.api.Extension;

import java.util.Optional;
import java.util.Set;

import liquibase.changelog.ChangeSet;

public class UserDefinedLabelCheck extends AbstractChangeSetParameterRegexCheck {

    /**
     * The three placeholders are filled in order with the label value, the operator's display name
     * and the pattern.
     */
    public static final String INVALID_LABEL_MESSAGE_TEMPLATE = "Changeset label: \'%s\' did not match the pattern: %s \'%s\'. Please review this label.";

    @Override
    public String getErrorMessage(String labelValue, OperatorEnum operator, String pattern) {
        // Uses the operator's displayName field rather than the enum constant's name, so the
        // message reads as the operator is shown to users.
        return String.format(INVALID_LABEL_MESSAGE_TEMPLATE, labelValue, operator.displayName, pattern);
    }

    @Override
    public Set<String> getChangeSetParameters(ChangeSet changeSet) {
        // Returns the individual labels from the changeset's label object.
        return changeSet.getLabels().getLabels();
    }

    @Override
    public Optional<String> getAssembledChangeSetParameters(ChangeSet changeSet) {
        // Optional.ofNullable turns a null result into an empty Optional instead of passing null
        // on.
        return Optional.ofNullable(changeSet.buildFullLabels());
    }

    @Override
    public String getSimpleName() {
        return "Labels";
    }

    @Override
    public String getDescription() {
        return "This check confirms that a specific label or a label that matches a specific pattern is present on all changesets.";
    }

    @Override
    public String getShortName() {
        return "UserDefinedLabelCheck";
    }

    @Override
    public String getName() {
        return "Check for User Defined Label";
    }

    @Override
    public int getPriority() {
        return 220;
    }

    @Override
    public Extension getExtension() {
        return Extension.PROVIDED;
    }

}
