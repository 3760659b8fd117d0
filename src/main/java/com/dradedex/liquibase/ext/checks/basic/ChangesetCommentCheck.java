/*
 * Checks that each changeset carries a non-empty comment, at changelog scope. shouldBeEvaluated
 * narrows the base-class decision so that changesets containing a tag-database change are skipped.
 * For the rest, internalEvaluate reports a failure with the recommendation text when the comment
 * is null or empty, or a success otherwise.
 */
package com.dradedex.liquibase.ext.checks.basic;

import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.checks.config.model.BasicRule;
import com.dradedex.liquibase.ext.rules.api.Extension;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseBasicForecastRule;

import java.util.Collections;
import java.util.List;

import liquibase.change.core.TagDatabaseChange;
import liquibase.changelog.ChangeSet;
import liquibase.structure.DatabaseObject;

public class ChangesetCommentCheck extends AbstractLiquibaseBasicForecastRule {


    @Override
    public List<ScopeEnum> getScope() {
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
    public boolean shouldBeEvaluated(ChangeSet changeSet, AbstractConfigurableRule configurableRule) {
        // Both conditions must hold: a changeset with any TagDatabaseChange among its changes is
        // not evaluated at all, even if it has no comment.
        return super.shouldBeEvaluated(changeSet, configurableRule) && hasNoTagDatabaseChanges(changeSet);
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, BasicRule basicRule) {
        // Only null and the empty string fail; a comment made only of whitespace, such as " ", is
        // not empty and passes.
        if (changeSet.getComments() == null || changeSet.getComments().isEmpty()) {
            return putResultUnsuccessful(changeSet,
                    "Liquibase recommends that authors include comments about the purpose and impact of a changeset in <comment> elements to prevent " +
                            "the development of undocumented or siloed knowledge and ensure that the purpose of a given changeset is easily understood by other people who use this changelog.",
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
    public String getName() {
        return "Changesets Must Have a Comment Assigned";
    }

    @Override
    public String getDescription() {
        return "This check enforces the Liquibase recommendation that comments be added to each changeset to document the purpose of a changeset for other/future consumers of this changelog";
    }

    @Override
    public String getShortName() {
        return "ChangesetCommentCheck";
    }

    @Override
    public int getPriority() {
        return 176;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        // No configurable parameters; null is returned here rather than an empty list, as in the
        // other rules of this package.
        return null;
    }

    private boolean hasNoTagDatabaseChanges(ChangeSet changeSet) {
        // Streams over the changes; an empty change list contains no tag change, so such a
        // changeset stays eligible for evaluation.
        return changeSet.getChanges().stream().noneMatch(c -> c instanceof TagDatabaseChange);
    }

    @Override
    public Extension getExtension() {
        return Extension.PROVIDED;
    }

}
