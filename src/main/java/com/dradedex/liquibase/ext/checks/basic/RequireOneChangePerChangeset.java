/*
 * Checks that a changeset holds at most one change, and that a single SQL change which splits
 * statements yields exactly one statement. It runs at the forecast stage and is enabled by
 * default. internalEvaluate delegates the decision to hasOnlyOneChangeOrSqlStatement and reports a
 * success, or a failure explaining the risk of partial execution.
 */
package com.dradedex.liquibase.ext.checks.basic;

import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.BasicRule;
import com.dradedex.liquibase.ext.rules.api.Extension;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.api.StageEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseBasicRule;

import java.util.Collections;
import java.util.List;

import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.structure.DatabaseObject;
import liquibase.util.StringUtil;

public class RequireOneChangePerChangeset extends AbstractLiquibaseBasicRule {

    @Override
    public StageEnum getStage() {
        // The stage is fixed to forecast here, since this class extends the plain basic rule.
        return StageEnum.FORECAST;
    }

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
        if (hasOnlyOneChangeOrSqlStatement(changeSet)) {
            return putResultSuccessful(changeSet, true, basicRule);
        }
        return putResultUnsuccessful(changeSet,
                "The changeset contains more than one change type or SQL statement. " +
                        "Changesets with multiple changes are discouraged to prevent partial execution of the changeset " +
                        "which requires more manual intervention to correct so that automation can proceed.",
                basicRule);
    }

    private boolean hasOnlyOneChangeOrSqlStatement(ChangeSet changeset) {
        // The checks run in order: more than one change fails at once, and an empty changeset
        // passes.
        if (changeset.getChanges().size() > 1) {
            return false;
        }
        if (changeset.getChanges().isEmpty()) {
            return true;
        }
        final Change change = changeset.getChanges().get(0);
        // A single non-SQL change always counts as one change, whatever it does.
        if (!(change instanceof AbstractSQLChange)) {
            return true;
        }
        final AbstractSQLChange sqlChange = (AbstractSQLChange) change;
        // Only an explicit FALSE short-circuits; a null split flag does not equal FALSE and falls
        // through to the split below.
        if (Boolean.FALSE.equals(sqlChange.isSplitStatements())) {
            return true;
        }
        // Splits the SQL with comments stripped, using the change's own delimiter. For example,
        // "create table a(id int); create table b(id int);" with splitting on yields two strings
        // and fails the rule.
        String[] sqlStrings = StringUtil.processMultiLineSQL(sqlChange.getSql(), true, sqlChange.isSplitStatements(), sqlChange.getEndDelimiter(), changeset);
        // Exactly one fragment passes; zero fragments fail just like two or more.
        return sqlStrings.length == 1;
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, BasicRule basicRule) {
        // should never be called as we evaluate at the changeset level
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDescription() {
        return "This check enforces the Liquibase Best Practice of keeping individual changesets small by limiting them to one statement or change.";
    }

    @Override
    public String getShortName() {
        return "OneChangePerChangeset";
    }

    @Override
    public int getPriority() {
        return 180;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        return null;
    }

    @Override
    public String getName() {
        return "One Change Per Changeset";
    }

    @Override
    public boolean isEnabledByDefault() {
        return true;
    }

    @Override
    public Extension getExtension() {
        return Extension.PROVIDED;
    }

}
