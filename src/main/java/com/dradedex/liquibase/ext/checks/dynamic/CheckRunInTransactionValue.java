/*
 * Flags a changeset when its runInTransaction flag equals the configured boolean, as a
 * changelog-scoped dynamic rule. Forward and rollback checks both go through doEvaluate, which
 * differ only in the rollback flag passed on to failure reporting and the final result. A failure
 * is recorded through addFailureRuleIteration before returnAtEndOfRule decides the outcome.
 * Checking single database objects is not supported.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.rules.api.Extension;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseDynamicForecastRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.structure.DatabaseObject;

public class CheckRunInTransactionValue extends AbstractLiquibaseDynamicForecastRule {

    @Override
    public String getName() {
        return "Check Changeset runInTransaction value";
    }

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
    public String getShortName() {
        return "CheckRunInTransactionValue";
    }

    private boolean doEvaluate(ChangeSet changeSet, DynamicRule instance, boolean isRollback) {
        // determine if the runInTransaction current value matches the configured
        // value
        boolean changeSetValue = changeSet.isRunInTransaction();
        // Reads the first configured parameter as a Boolean, so an empty parameter list or a
        // non-Boolean value throws here.
        boolean checkValue = (Boolean) ((DynamicRuleParameter) instance.getParameters().get(0)).getValue();

        // A match is the failure case: configured true with a changeset flag of true records a
        // failure, while a changeset flag of false records nothing.
        if (changeSetValue == checkValue) {
            addErrorMessage(changeSet, checkValue, instance, isRollback);
        }

        // Runs after any failure has been recorded, so the outcome it returns can reflect that
        // failure.
        return returnAtEndOfRule(changeSet, instance, isRollback);
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, DynamicRule instance) {
        return doEvaluate(changeSet, instance, false);
    }

    @Override
    public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> changes, Database database, DynamicRule dr) {
        // The rollback changes and database are ignored; only the changeset's own flag is
        // compared.
        return doEvaluate(changeSet, dr, true);
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule dynamicRule) {
        // Only changelog scope is declared, so object-level evaluation throws instead of returning
        // a result.
        throw new UnsupportedOperationException();
    }

    private void addErrorMessage(ChangeSet changeSet, boolean value, DynamicRule instance, boolean isRollback) {
        // The message shows the configured value, which equals the changeset's value whenever this
        // is called.
        addFailureRuleIteration(changeSet, String.format("Changeset has a runInTransaction value of '%s'.", value), instance, isRollback);
    }

    @Override
    public String getDescription() {
        return " This check triggers when a changeset contains the user-specified runInTransactions value of 'true' or 'false'." +
                " Note: Changesets without a runInTransactions value are not checked.";
    }

    @Override
    public int getPriority() {
        return 95;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        // The runInTransaction value is listed first and the message second.
        return Arrays.asList(new RuleParameter<>(DynamicRuleParameterEnum.RUN_IN_TRANSACTION_VALUE),
                new RuleParameter<>(DynamicRuleParameterEnum.MESSAGE));
    }

    @Override
    public Extension getExtension() {
        return Extension.PROVIDED;
    }
}
