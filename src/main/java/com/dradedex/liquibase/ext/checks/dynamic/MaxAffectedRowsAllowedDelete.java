/*
 * Reports changesets whose DELETE statements affect more rows than the configured maximum.
 * internalEvaluate stores the database on the inherited field and then delegates to the inherited
 * doEvaluate, passing the changeset's changes and the "delete from" text, which
 * getSupportedStatement also returns. getParameters declares MAX_ROWS and a default message whose
 * AFFECTED_ROWS, THRESHOLD and STATEMENT placeholders describe the failure. requiresPendingChanges
 * returns true.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.rules.api.Extension;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import liquibase.changelog.ChangeSet;
import liquibase.database.Database;

public class MaxAffectedRowsAllowedDelete extends AbstractMaxAffectedRows {
    /**
     * Lowercase with one space between the words, and no trailing space; getSupportedStatement and
     * internalEvaluate share this one value.
     */
    public static final String DELETE_FROM = "delete from";

    @Override
    public String getName() {
        return "Check Affected Rows Count on Delete";
    }

    @Override
    public List<ScopeEnum> getScope() {
        return Collections.singletonList(ScopeEnum.CHANGELOG);
    }

    @Override
    public String getSupportedStatement() {
        return DELETE_FROM;
    }

    @Override
    public List<String> getTags() {
        return Collections.emptyList();
    }

    @Override
    public String getShortName() {
        return "MaxAffectedRowsAllowedDelete";
    }

    /**
     * Evaluates the SQL changes in the supplied {@link ChangeSet} to determine
     * whether the SQL 'DELETE FROM' statement affects more rows than the maxAffectedRowsAllowed value.
     */
    @Override
    public boolean internalEvaluate(ChangeSet changeSet, Database database, DynamicRule dynamicRule) {
        // The inherited field is assigned before delegating, so each call replaces the database
        // left by the previous one.
        this.database = database;
        return doEvaluate(changeSet.getChanges(), changeSet, dynamicRule, DELETE_FROM);
    }
    
    @Override
    public boolean requiresPendingChanges() {
        return true;
    }

    @Override
    public String getDescription() {
        return "This checks triggers when the Max Affected Rows Allowed value is exceeded by the number of rows DELETED by a SQL statement.  The SQL statement is executed against the database, and then rolled back.";
    }
    
    @Override
    public int getPriority() {
        // Priority 77 is one below the insert variant (78) and two below the update variant (79).
        return 77;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        // MAX_ROWS uses its default settings. The message template keeps its placeholders in angle
        // brackets for later substitution.
        return Arrays.asList(new RuleParameter<>(DynamicRuleParameterEnum.MAX_ROWS), new RuleParameter<>(DynamicRuleParameterEnum.MESSAGE, null, null, "<AFFECTED_ROWS> rows will be affected, which is more than the allowed '<THRESHOLD>' rows. The SQL statement is '<STATEMENT>'.", false));
    }

    @Override
    public Extension getExtension() {
        return Extension.PROVIDED;
    }
    
}
