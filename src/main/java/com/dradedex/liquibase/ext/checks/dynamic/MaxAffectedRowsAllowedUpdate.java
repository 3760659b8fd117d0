/*
 * Reports changesets whose UPDATE statements affect more rows than the configured maximum.
 * internalEvaluate assigns the inherited database field first and then delegates to the inherited
 * doEvaluate with the changeset's changes and the "update" text, the same value that
 * getSupportedStatement returns. getParameters declares MAX_ROWS and a default message with
 * AFFECTED_ROWS, THRESHOLD and STATEMENT placeholders. requiresPendingChanges returns true.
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

public class MaxAffectedRowsAllowedUpdate extends AbstractMaxAffectedRows {
    /**
     * A single lowercase word with no trailing space, shared by getSupportedStatement and
     * internalEvaluate.
     */
    public static final String UPDATE = "update";

    @Override
    public String getName() {
        return "Check Affected Rows Count on Update";
    }

    @Override
    public List<ScopeEnum> getScope() {
        return Collections.singletonList(ScopeEnum.CHANGELOG);
    }

    @Override
    public String getSupportedStatement() {
        return UPDATE;
    }

    @Override
    public List<String> getTags() {
        return Collections.emptyList();
    }

    @Override
    public String getShortName() {
        return "MaxAffectedRowsAllowedUpdate";
    }

    /**
     * Evaluates the SQL changes in the supplied {@link ChangeSet} to determine
     * whether the SQL 'UPDATE' statement affects more rows than the maxAffectedRowsAllowed value.
     */
    @Override
    public boolean internalEvaluate(ChangeSet changeSet, Database database, DynamicRule dynamicRule) {
        // Each call overwrites the inherited database field before doEvaluate runs, so the field
        // always holds the database of the latest call.
        this.database = database;
        return doEvaluate(changeSet.getChanges(), changeSet, dynamicRule, UPDATE);
    }

    @Override
    public boolean requiresPendingChanges() {
        return true;
    }

    @Override
    public String getDescription() {
        return "This checks triggers when the Max Affected Rows Allowed value is exceeded by the number of rows UPDATED by a SQL statement.  The SQL statement is executed against the database, and then rolled back.";
    }

    @Override
    public int getPriority() {
        // Priority 79 is the highest of the three affected-rows checks, above insert (78) and
        // delete (77).
        return 79;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        // Same two parameters and default message as the delete and insert variants; the
        // placeholders stay in angle brackets.
        return Arrays.asList(new RuleParameter<>(DynamicRuleParameterEnum.MAX_ROWS), new RuleParameter<>(DynamicRuleParameterEnum.MESSAGE, null, null, "<AFFECTED_ROWS> rows will be affected, which is more than the allowed '<THRESHOLD>' rows. The SQL statement is '<STATEMENT>'.", false));
    }

    @Override
    public Extension getExtension() {
        return Extension.PROVIDED;
    }
}
