/*
 * A regex rule whose matching is delegated entirely to the inherited doEvaluate; this class fixes
 * the direction to FORWARD and the last argument to true, and supplies its priority, name,
 * description and message text.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;

import java.util.Arrays;
import java.util.List;

import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;

public class PatternAFollowedByPatternB extends AbstractRegexHelperCheck {

    @Override
    public int getPriority() {
        // The four pattern-pair checks add 1 to 4 to the base priority, this one 1, so each ranks
        // differently.
        return super.getPriority() + 1;
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, Database database, DynamicRule dynamicRule) {
        // Forward evaluation runs over the change set's own changes with false as the fifth
        // argument; the rollback form below differs only in taking the supplied change list and
        // passing true.
        return doEvaluate(
                changeSet.getChanges(),
                changeSet,
                dynamicRule,
                database,
                false,
                Direction.FORWARD,
                true
        );
    }

    @Override
    public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> changes, Database database, DynamicRule dr) {
        return doEvaluate(
                changes,
                changeSet,
                dr,
                database,
                true,
                Direction.FORWARD,
                true
        );
    }

    @Override
    public String getDescription() {
        // The last argument to doEvaluate is true in this and the preceded check, and false in
        // both NOT checks.
        return "Check triggers if the user-supplied regex pattern A is followed by the user-supplied regex pattern B";
    }

    @Override
    public String getShortName() {
        return "PatternAFollowedByPatternB";
    }

    @Override
    public String getDefaultValueForMessage() {
        return "A match for regular expression <PATTERN_A> was found followed by a match for regular expression <PATTERN_B> in Changeset <CHANGESET>.";
    }
}
