/*
 * Checks that every changeset has at least one label, at changelog scope. internalEvaluate builds
 * the changeset's full label string and parses it into a Labels set. It reports a failure with the
 * recommendation message when that set is empty, and a success otherwise.
 */
package com.dradedex.liquibase.ext.checks.basic;

import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.BasicRule;
import com.dradedex.liquibase.ext.rules.api.Extension;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseBasicForecastRule;

import java.util.Collections;
import java.util.List;

import liquibase.Labels;
import liquibase.changelog.ChangeSet;
import liquibase.structure.DatabaseObject;

public class LabelMustBeSet extends AbstractLiquibaseBasicForecastRule {


    @Override
    public List<ScopeEnum> getScope() {
        // Changelog scope only, matching the changeset-level evaluation below.
        return Collections.singletonList(ScopeEnum.CHANGELOG);
    }

    @Override
    public List<String> getTags() {
        return Collections.emptyList();
    }

    @Override
    public String getMinLiquibaseVersion() {
        return null;
    }

    @Override
    public String getMaxLiquibaseVersion() {
        return null;
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, BasicRule basicRule) {
        // The full label string is parsed rather than tested directly, so emptiness depends on how
        // Labels splits the text from buildFullLabels.
        String labelsString = changeSet.buildFullLabels();
        Labels labels = new Labels(labelsString);

        // An empty label set is the only failing case; one label or more passes.
        if (labels.getLabels().isEmpty()) {
            return putResultUnsuccessful(changeSet,
                    "Liquibase recommends that labels be assigned to each changeset to provide better deployment control and to enhance traceability of efforts across changesets. " +
                            " Review the changeset indicated and consider adding a label to it.",
                    basicRule);
        }
        return putResultSuccessful(changeSet, true, basicRule);
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, BasicRule basicRule) {
        // should never be called as we evaluate at the changeset level
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDescription() {
        return "This check enforces the Liquibase recommendation that labels be assigned to each changeset to provide better deployment control and to enhance traceability of efforts across changesets.";
    }

    @Override
    public String getShortName() {
        // The short identifier returned here is ChangesetLabelCheck, which differs from the class
        // name.
        return "ChangesetLabelCheck";
    }

    @Override
    public int getPriority() {
        return 170;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        // Takes no parameters, signalled by null rather than an empty list.
        return null;
    }

    @Override
    public String getName() {
        return "Changesets Must Have a Label Assigned";
    }

    @Override
    public Extension getExtension() {
        return Extension.PROVIDED;
    }

}
