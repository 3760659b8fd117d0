/*
 * Database-scope check that flags each snapshot Table with no indexes.
 * internalEvaluate(DatabaseObject) records a failure for a Table whose index list is empty and a
 * non-applicable result for any other object type, then leaves the outcome to the inherited
 * returnAtEndOfRule. The changeset overload throws instead of evaluating, in line with the single
 * DATABASE scope the rule declares.
 */
package com.dradedex.liquibase.ext.checks.basic;

import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.BasicRule;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseBasicForecastRule;
import com.dradedex.liquibase.ext.rules.core.RuleIteration;
import com.dradedex.liquibase.ext.util.DatabaseObjectUtils;

import java.util.Collections;
import java.util.List;

import liquibase.changelog.ChangeSet;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Table;

public class TableMustHaveAnIndex extends AbstractLiquibaseBasicForecastRule {

    @Override
    public List<ScopeEnum> getScope() {
        // Only DATABASE scope is declared, and the changeset overload below throws
        // UnsupportedOperationException rather than evaluating anything.
        return Collections.singletonList(ScopeEnum.DATABASE);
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
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, BasicRule basicRule) {
        if (databaseObject instanceof Table) {
            // Only an empty index collection fails; a table with at least one index of any kind
            // passes. The message names the table by its fully qualified name.
            if (((Table) databaseObject).getIndexes().isEmpty()) {
                this.addFailureRuleIteration(databaseObject, String.format("Table %s found without an index, which can lead to performance issues", DatabaseObjectUtils.buildFullyQualifiedName(databaseObject)), basicRule);
            }
        } else {
            // Objects that are not tables are recorded as not applicable, identified by their
            // plain name.
            String msg = String.format("Object '%s' not applicable for rule '%s'", databaseObject.getName(), basicRule.getShortName());
            this.addNonApplicableRuleIteration(databaseObject,
                    msg, RuleIteration.FailureReason.OBJECT_TYPE_NOT_APPLICABLE, basicRule);

        }
        return returnAtEndOfRule(databaseObject, basicRule);
    }

    @Override
    public String getDescription() {
        return "This check scans your target URL database tables to find tables which do not have an associated index.";
    }

    @Override
    public String getShortName() {
        return "CheckTablesForIndex";
    }

    @Override
    public int getPriority() {
        return 230;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        return null;
    }

    @Override
    public boolean isEnabledByDefault() {
        // Unlike the table comment check, this rule is on by default.
        return true;
    }
}
