/*
 * A regex rule whose matching is delegated entirely to the inherited doEvaluate; this class fixes
 * the direction to FORWARD and the last argument to false, and supplies its priority, name,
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

public class PatternANotFollowedByPatternB extends AbstractRegexHelperCheck {

    @Override
    public int getPriority() {
        // Adds 3 to the base priority, a value distinct from the offsets 1, 2 and 4 used by the
        // other three pattern-pair checks.
        return super.getPriority() + 3;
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
                false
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
                false
        );
    }

    @Override
    public String getDescription() {
        // Pairs FORWARD with a false last argument, which is what separates it from
        // PatternAFollowedByPatternB.
        return "Check triggers if the user-supplied regex pattern A is NOT followed by the user-supplied regex pattern B";
    }

    @Override
    public String getShortName() {
        return "PatternANotFollowedByPatternB";
    }

    @Override
    public String getDefaultValueForMessage() {
        return "A match for regular expression <PATTERN_A> was found, not followed by a match for regular expression <PATTERN_B>, in Changeset <CHANGESET>.";
    }
}
