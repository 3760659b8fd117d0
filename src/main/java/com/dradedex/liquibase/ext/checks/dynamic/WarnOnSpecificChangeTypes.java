/*
 * Flags each change in a changeset whose type name appears in a user-configured list, as a
 * changelog-scoped dynamic rule. The list comes from the rule's CHANGE_TYPE_LIST parameter and is
 * compared case-insensitively against the serialized names of the changeset's changes. Each match
 * is recorded as a failure iteration, and returnAtEndOfRule turns the recorded failures into the
 * rule's result.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.cli.StringListGetter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import liquibase.util.Cache;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseDynamicForecastRule;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.change.ChangeFactory;
import liquibase.changelog.ChangeSet;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.structure.DatabaseObject;

/**
 * This check will warn the user when a ChangeSet includes a ChangeType listed by the user as forbidden.
 */
public class WarnOnSpecificChangeTypes extends AbstractLiquibaseDynamicForecastRule {

    /**
     * Holds the upper-cased names of every change type defined by the ChangeFactory singleton of
     * the current Liquibase scope, gathered into a set by the supplier passed to the cache.
     */
    public static final Cache<Set<String>> REGISTERED_CHANGE_NAMES = new Cache<>(() -> Scope.getCurrentScope().getSingleton(ChangeFactory.class).getDefinedChanges().stream().map(String::toUpperCase).collect(Collectors.toSet()));


    @Override
    public String getName() {
        return "Warn on Use of User Defined ChangeTypes";
    }

    @Override
    public List<ScopeEnum> getScope() {
        return Collections.singletonList(ScopeEnum.CHANGELOG);
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, DynamicRule dynamicRule) {
        // The cast assumes the configured CHANGE_TYPE_LIST value is a String; any other type fails
        // here with a ClassCastException.
        final String forbiddenChangesParameter = (String) dynamicRule.getParameter(DynamicRuleParameterEnum.CHANGE_TYPE_LIST).getValue();
        final List<String> forbiddenChangesList = StringListGetter.split(forbiddenChangesParameter);
        // Duplicate change types within one changeset collapse into a single set entry, so they
        // can match only once.
        Set<String> usedChangesList = getChangeSetChanges(changeSet);

        // Failures are added per configured name, not per change. A list repeating a name reports
        // it twice, and the message shows the name as the user spelled it. For example, the entry
        // dropTable against a DROPTABLE change gives one failure naming dropTable.
        for (String changeName : forbiddenChangesList) {
            if (usedChangesList.stream().anyMatch(changeName::equalsIgnoreCase)) {
                final String failMessage = String.format("A ChangeSet includes a '%s' change. This ChangeType has been flagged for review in your checks configuration. Review this ChangeSet to confirm that use of this ChangeType is acceptable.", changeName);
                addFailureRuleIteration(changeSet, failMessage, dynamicRule);
            }
        }

        // Returns whatever returnAtEndOfRule decides from the failures recorded above for this
        // changeset and rule.
        return returnAtEndOfRule(changeSet, dynamicRule);
    }

    private Set<String> getChangeSetChanges(ChangeSet changeSet) {
        return changeSet.getChanges().stream().map(LiquibaseSerializable::getSerializedObjectName).collect(Collectors.toSet());
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule rule) {
        // Database objects are never evaluated, since getScope offers only CHANGELOG.
        throw new UnsupportedOperationException();
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        // CHANGE_TYPE_LIST is the only parameter this rule declares, and internalEvaluate reads
        // it.
        return Collections.<RuleParameter<?>>singletonList(new RuleParameter<>(DynamicRuleParameterEnum.CHANGE_TYPE_LIST));
    }

    @Override
    public String getDescription() {
        return "This check warns a user when a ChangeSet includes a ChangeType listed by the user as forbidden";
    }

    @Override
    public String getShortName() {
        return "DetectChangeType";
    }

    @Override
    public int getPriority() {
        return 150;
    }

    @Override
    public List<String> getSupportedChangesetFormats() {
        // Restricts the rule to modeled changeset formats, where changes carry serialized object
        // names.
        return AbstractLiquibaseRule.SupportedChangesetFormats.MODELED;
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
}
