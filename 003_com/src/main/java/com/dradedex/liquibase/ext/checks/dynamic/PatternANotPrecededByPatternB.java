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
 * Fires when pattern A is not preceded by pattern B, searching backward. The final false flag
 * inverts the lookbehind result compared with PatternAPrecededByPatternB.
 */
public class PatternANotPrecededByPatternB extends AbstractRegexHelperCheck {

    @Override
    public int getPriority() {
        // Offset +4 gives this check the highest of the four pattern-check priorities.
        return super.getPriority() + 4;
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, Database database, DynamicRule dynamicRule) {
        return doEvaluate(
                changeSet.getChanges(),
                changeSet,
                dynamicRule,
                database,
                false,
                DynamicRuleParameterEnum.NEGATIVE_LOOKBEHIND_MESSAGE,
                DynamicRuleParameterEnum.LOOKBEHIND_SEARCH_STRING,
                Direction.BACKWARD,
                false
        );
    }

    @Override
    public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> changes, Database database, DynamicRule dr) {
        // Rollback evaluation scans the supplied changes, marked by the fifth argument being true.
        // The direction and search key are identical to the forward path.
        return doEvaluate(
                changes,
                changeSet,
                dr,
                database,
                true,
                DynamicRuleParameterEnum.NEGATIVE_LOOKBEHIND_MESSAGE,
                DynamicRuleParameterEnum.LOOKBEHIND_SEARCH_STRING,
                Direction.BACKWARD,
                false
        );
    }

    @Override
    public String getDescription() {
        return "Check triggers if the user-supplied regex pattern A is NOT preceded by the user-supplied regex pattern B";
    }

    @Override
    public String getShortName() {
        return "PatternANotPrecededByPatternB";
    }

    @Override
    protected String getFailureMessage(String messageTemplate, String primarySearchString, String secondarySearchString, ChangeSet changeSet) {
        String message = super.getFailureMessage(messageTemplate, primarySearchString, secondarySearchString, changeSet);
        // Pattern B goes into the lookbehind placeholder, not the lookahead one used by the
        // "followed by" checks.
        return message.replace("<" + DynamicRuleParameterEnum.LOOKBEHIND_SEARCH_STRING + ">",
                secondarySearchString);
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        // Declares NEGATIVE_LOOKBEHIND_MESSAGE, matching the key passed to doEvaluate.
        return Arrays.asList(
                new RuleParameter<>(DynamicRuleParameterEnum.PRIMARY_SEARCH_STRING),
                new RuleParameter<>(DynamicRuleParameterEnum.LOOKBEHIND_SEARCH_STRING),
                new RuleParameter<>(DynamicRuleParameterEnum.CASE_SENSITIVE),
                new RuleParameter<>(DynamicRuleParameterEnum.NEGATIVE_LOOKBEHIND_MESSAGE),
                new RuleParameter<>(DynamicRuleParameterEnum.STRIP_COMMENTS)
        );
    }
}
