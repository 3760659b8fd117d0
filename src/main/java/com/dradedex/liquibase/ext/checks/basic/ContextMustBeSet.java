/*
 * Checks that every changeset has at least one context, at changelog scope. internalEvaluate
 * builds the changeset's full context string and parses it into a ContextExpression. It reports a
 * failure with the recommendation message when the parsed expression holds no contexts, and a
 * success otherwise.
 */
package com.dradedex.liquibase.ext.checks.basic;

import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.BasicRule;
import com.dradedex.liquibase.ext.rules.api.Extension;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseBasicForecastRule;

import java.util.Collections;
import java.util.List;

import liquibase.ContextExpression;
import liquibase.changelog.ChangeSet;
import liquibase.structure.DatabaseObject;

public class ContextMustBeSet extends AbstractLiquibaseBasicForecastRule {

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

        // The string from buildFullContext is parsed rather than tested directly, so emptiness is
        // judged on the parsed set of contexts, not on the raw text.
        ContextExpression contextExpression = new ContextExpression(changeSet.buildFullContext());
        // An empty context set is the only failing case; one context or more passes.
        if (contextExpression.getContexts().isEmpty()) {
            return putResultUnsuccessful(changeSet,
            "Liquibase recommends that contexts be assigned to each changeset to provide better deployment control and to enhance traceability of efforts across changesets. " +
             "Review the changeset indicated and consider adding a context to it.",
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
        return "This check enforces the Liquibase recommendation that contexts be assigned to each changeset to provide better deployment control and to enhance traceability of efforts across changesets.";
    }

    @Override
    public String getShortName() {
        // The short identifier returned here is ChangesetContextCheck, which differs from the
        // class name.
        return "ChangesetContextCheck";
    }

    @Override
    public int getPriority() {
        return 173;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        // Takes no parameters, signalled by null rather than an empty list.
        return null;
    }

    @Override
    public Extension getExtension() {
        return Extension.PROVIDED;
    }


    @Override
    public String getName() {
        return "Changesets Must Have a Context Assigned";
    }

}
