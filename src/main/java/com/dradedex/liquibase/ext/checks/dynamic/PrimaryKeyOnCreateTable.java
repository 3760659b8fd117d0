/*
 * Flags modeled create-table changes that define no primary-key column, unless the table name
 * appears in a configured exceptions list. Forward and rollback evaluation both send their change
 * list into doEvaluate. doEvaluate reads the exceptions list and the case-sensitivity setting from
 * the dynamic rule, adds one failure for each offending table through addFailureRuleIteration, and
 * then takes its result from returnAtEndOfRule. The rollback flag is only passed on to those two
 * calls. Evaluating a database object is not supported and throws.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.cli.StringListGetter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseDynamicForecastRule;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import liquibase.change.Change;
import liquibase.change.core.CreateTableChange;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.structure.DatabaseObject;

public class PrimaryKeyOnCreateTable extends AbstractLiquibaseDynamicForecastRule {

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
    public List<ScopeEnum> getScope() {
        // Only changelog scope is declared, which fits the database-object overload below that
        // throws.
        return Collections.singletonList(ScopeEnum.CHANGELOG);
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, DynamicRule dynamicRule) {
        // Forward evaluation checks the changeset's own changes; rollback evaluation supplies a
        // separate change list instead.
        return doEvaluate(changeSet.getChanges(), changeSet, dynamicRule, false);
    }

    private boolean doEvaluate(List<Change> changes, ChangeSet changeSet, DynamicRule dynamicRule, boolean isRollback) {
        // The exception list is read and split once per evaluation, before the loop, because it is
        // the same for every change in the list.
        DynamicRuleParameter exceptions = dynamicRule.getParameter(DynamicRuleParameterEnum.EXCEPTIONS_LIST);
        List<String> exceptionList = StringListGetter.split((String) exceptions.getValue());

        // This value is unboxed inside the matching lambda, so it must be set whenever the
        // exception list has at least one entry.
        Boolean caseSensitive = (Boolean) dynamicRule.getParameter(DynamicRuleParameterEnum.CASE_SENSITIVE).getValue();

        for (Change change : changes) {
            // Only CreateTableChange entries are inspected; every other change type passes this
            // check without a failure.
            if (change instanceof CreateTableChange) {
                String tableName = ((CreateTableChange) change).getTableName();

                // Is there a primary key column?
                boolean hasPrimaryKey = ((CreateTableChange)change).getColumns().stream().anyMatch(
                        columnConfig -> columnConfig.getConstraints() != null && columnConfig.getConstraints().isPrimaryKey() != null&& columnConfig.getConstraints().isPrimaryKey());

                // if there is no primary key and we are not on the exceptionList, add a failure
                boolean validTableToCheck = exceptionList.stream()
                        .noneMatch(exception -> caseSensitive ? tableName.equals(exception) : tableName.equalsIgnoreCase(exception));
                // A table counts as keyless unless some column has a constraints object whose
                // primaryKey flag is Boolean.TRUE; null constraints or a null flag count as no
                // key. For example, an exception entry "audit" with case sensitivity off skips
                // table "AUDIT", but with it on, "AUDIT" is still reported.
                if (!hasPrimaryKey && validTableToCheck) {
                    // Each offending CreateTableChange adds its own failure, so a changeset that
                    // creates two keyless tables produces two failures, each naming its table.
                    addFailureRuleIteration(changeSet, "" +
                            "Create table actions must include a primary key. " +
                            "If you do not require a primary key on " +
                            "\"" + tableName + "\" add it to the EXCEPTIONS_LIST to avoid this warning." , dynamicRule, isRollback);
                }

            }
        }
        // The outcome is not computed in the loop; returnAtEndOfRule derives it for this changeset
        // from the failures added above.
        return returnAtEndOfRule(changeSet, dynamicRule, isRollback);
    }

    @Override
    public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> changes, Database database, DynamicRule dr) {
        // Rollback runs the same logic over the rollback changes, with isRollback set to true.
        return doEvaluate(changes, changeSet, dr, true);
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule dynamicRule) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDescription() {
        return "This check warns when a create table action doesn't also include a primary key.";
    }

    @Override
    public String getShortName() {
        return "PrimaryKeyOnCreateTable";
    }

    @Override
    public String getName() {
        return "Require primary key when creating table";
    }


    @Override
    public int getPriority() {
        return 225;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        // doEvaluate looks up both of these parameters by enum constant, so removing either one
        // here would leave its lookup unconfigured.
        return Arrays.asList(
                new RuleParameter<>(DynamicRuleParameterEnum.EXCEPTIONS_LIST),
                new RuleParameter<>(DynamicRuleParameterEnum.CASE_SENSITIVE)
        );
    }

    @Override
    public List<String> getSupportedChangesetFormats() {
        // Only modeled changesets are declared, since the check reads CreateTableChange objects
        // and never looks at raw SQL.
        return AbstractLiquibaseRule.SupportedChangesetFormats.MODELED;
    }
}
