package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;

import java.util.Arrays;
import java.util.List;

import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;

/**
 * Fires when pattern A is not followed by pattern B, searching forward. The final false flag
 * inverts the lookahead result compared with PatternAFollowedByPatternB.
 */
public class PatternANotFollowedByPatternB extends AbstractRegexHelperCheck {

    @Override
    public int getPriority() {
        // Offset +3 keeps this check's priority distinct from the other three pattern checks.
        return super.getPriority() + 3;
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, Database database, DynamicRule dynamicRule) {
        return doEvaluate(
                changeSet.getChanges(),
                changeSet,
                dynamicRule,
                database,
                false,
                DynamicRuleParameterEnum.NEGATIVE_LOOKAHEAD_MESSAGE,
                DynamicRuleParameterEnum.LOOKAHEAD_SEARCH_STRING,
                Direction.FORWARD,
                false
        );
    }

    @Override
    public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> changes, Database database, DynamicRule dr) {
        // Rollback evaluation scans the supplied changes, marked by the fifth argument being true.
        // The message key is the negative-lookahead one, but the search key is shared with the
        // positive check.
        return doEvaluate(
                changes,
                changeSet,
                dr,
                database,
                true,
                DynamicRuleParameterEnum.NEGATIVE_LOOKAHEAD_MESSAGE,
                DynamicRuleParameterEnum.LOOKAHEAD_SEARCH_STRING,
                Direction.FORWARD,
                false
        );
    }

    @Override
    public String getDescription() {
        return "Check triggers if the user-supplied regex pattern A is NOT followed by the user-supplied regex pattern B";
    }

    @Override
    public String getShortName() {
        return "PatternANotFollowedByPatternB";
    }

    @Override
    protected String getFailureMessage(String messageTemplate, String primarySearchString,
                                       String secondarySearchString, ChangeSet changeSet) {
        String message = super.getFailureMessage(messageTemplate, primarySearchString, secondarySearchString, changeSet);
        // Pattern B goes into the lookahead placeholder. The message key differs, but the
        // placeholder name matches PatternAFollowedByPatternB.
        return message.replace("<" + DynamicRuleParameterEnum.LOOKAHEAD_SEARCH_STRING + ">",
                secondarySearchString);
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        // Declares NEGATIVE_LOOKAHEAD_MESSAGE, matching the key passed to doEvaluate.
        return Arrays.asList(
                new RuleParameter<>(DynamicRuleParameterEnum.PRIMARY_SEARCH_STRING),
                new RuleParameter<>(DynamicRuleParameterEnum.LOOKAHEAD_SEARCH_STRING),
                new RuleParameter<>(DynamicRuleParameterEnum.CASE_SENSITIVE),
                new RuleParameter<>(DynamicRuleParameterEnum.NEGATIVE_LOOKAHEAD_MESSAGE),
                new RuleParameter<>(DynamicRuleParameterEnum.STRIP_COMMENTS)
        );
    }
}
