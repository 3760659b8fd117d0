/*
 * A changelog-scope rule that passes a changeset when it carries explicit rollback changes.
 * Otherwise it fails the changeset only if at least one of its changes reports that it does not
 * support rollback. Each outcome is recorded through the base class's putResultSuccessful or
 * putResultUnsuccessful, whose boolean is returned. Evaluating a database object throws.
 */
package com.dradedex.liquibase.ext.checks.basic;

import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.BasicRule;
import com.dradedex.liquibase.ext.rules.api.Extension;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseBasicForecastRule;

import java.util.Collections;
import java.util.List;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.RollbackContainer;
import liquibase.structure.DatabaseObject;

public class RollbackRequired extends AbstractLiquibaseBasicForecastRule {

	@Override
	public List<ScopeEnum> getScope() {
		return Collections.singletonList(ScopeEnum.CHANGELOG);
	}

	@Override
	public List<String> getTags() {
		return null;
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
		// An explicit rollback counts only if its container holds at least one change; a container
		// that exists but is empty falls through to the checks below.
		RollbackContainer rollbackContainer = changeSet.getRollback(); 
		if(rollbackContainer != null && !rollbackContainer.getChanges().isEmpty()) {
			return putResultSuccessful(changeSet, true, basicRule);
		} else if (changeSet.getChanges() != null && !changeSet.getChanges().isEmpty()) {
			// True only when every change returns true from supportsRollback(null). For example,
			// with two changes returning true and false, allMatch gives false and the changeset
			// fails.
			boolean hasNoAutoRollback = changeSet.getChanges().stream().allMatch(c -> c.supportsRollback(null));
			if (!hasNoAutoRollback) {
				return putResultUnsuccessful(changeSet,
						"Liquibase recommends writing explicit rollback code for a changeset, where possible. " +
								"While Liquibase does generate automatic rollback code for many changetypes, this check " +
								"triggers when rollback code is not included.", basicRule);
				
			}
		}
		// Reached when every change supports rollback, or when the change list is null or empty,
		// so a changeset with no changes passes.
		return putResultSuccessful(changeSet, true, basicRule);
	}

	@Override
	public boolean internalEvaluate(DatabaseObject databaseObject, BasicRule basicRule) {
		// The rule declares only CHANGELOG scope and has no database-object check, so any call
		// here throws UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getDescription() {
		return "This check triggers when a changeset does not have a rollback defined.";
	}

	@Override
	public String getShortName() {
		return "RollbackRequired";
	}

	@Override
	public String getName() {
		return "Rollback Required for Changeset";
	}

    @Override
    public int getPriority() {
        return 160;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        return null;
    }

    @Override
    public Extension getExtension() {
        return Extension.PROVIDED;
    }
}
