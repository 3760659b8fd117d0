/*
 * Checks Liquibase changes against user-supplied attribute patterns for one chosen change type.
 * Subclasses supply a map from change-type key to attribute descriptors, each pairing a rule
 * parameter with a getter that reads that attribute from a Change. Evaluation keeps only changes
 * whose class fits the chosen type. It then requires every identifier attribute to match before
 * testing the other attributes, recording one failure per mismatching attribute. Forward
 * evaluation walks the change set's changes, rollback evaluation walks its rollback changes, and
 * database-object evaluation returns false. getParameters validates the chosen type against the
 * map keys, and generateSecondaryParameters exposes that type's attributes.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.ChangeType;
import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.cli.StringListGetter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseDynamicForecastRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.structure.DatabaseObject;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public abstract class AbstractChangetypeAttributesCheck<T> extends AbstractLiquibaseDynamicForecastRule {

    /**
     * The map keys are the change types this check accepts, and each list drives both the
     * attribute tests in internalEvaluate and the secondary parameters produced by
     * generateSecondaryParameters.
     */
    abstract Map<T, List<RuleParameterWithGetter>> getSecondaryParameters();

    protected final boolean internalEvaluate(ChangeSet changeSet, List<Change> changes, DynamicRule dynamicRule, boolean isRollback) {
        final ChangeType matchingChangeType = getChangeTypeParameterValue(dynamicRule);
        for (Change change : changes) {
            final Class<?> clazz = matchingChangeType.getClazz();
            // isAssignableFrom also admits subclasses of the configured change class, not only
            // exact matches.
            if (clazz.isAssignableFrom(change.getClass())) {
                Scope.getCurrentScope().getLog(getClass()).fine("Checking " + change + " in " + changeSet + " because type matches");
                final List<RuleParameterWithGetter> secondaryParameters = getSecondaryParameters().get(matchingChangeType);
                // Identifier attributes act as a selector deciding which changes are checked at
                // all; if the list has no identifiers, allMatch on an empty stream is true and
                // every change of the type is checked.
                final boolean allIdentifiersMatch = secondaryParameters
                        .stream()
                        .filter(RuleParameterWithGetter::isIdentifier)
                        .allMatch(rpwg -> isEquals(dynamicRule, change, rpwg));
                if (allIdentifiersMatch) {
                    Scope.getCurrentScope().getLog(getClass()).fine("All identifiers match in " + change + " in " + changeSet);
                    // Each non-identifier attribute failing isEquals adds its own failure, so a
                    // single change can add several failures; the message quotes the expected
                    // pattern taken from the rule.
                    secondaryParameters
                            .stream()
                            .filter(ruleParameterWithGetter -> !ruleParameterWithGetter.isIdentifier())
                            .filter(rpwg -> !isEquals(dynamicRule, change, rpwg))
                            .forEach( rpwg -> addFailureRuleIteration(
                                    changeSet, "The " + getDatabaseDisplayName() + " changetype '" + matchingChangeType.getName() + "' attribute '" + rpwg.getRuleParameter().getParameter() + "' does not match the required pattern: '" + dynamicRule.getParameterValue(rpwg.getRuleParameter().getParameter()) + "'", dynamicRule, isRollback
                            ));
                } else {
                    Scope.getCurrentScope().getLog(getClass()).fine("Change " + change + " does not match the identifiers specified in the check " + dynamicRule.getShortName());
                }
            } else {
                Scope.getCurrentScope().getLog(getClass()).fine("Change " + change + " in " + changeSet + " is not checked by " + getShortName() + " because its type is " + change.getClass().getName() + " and the expected type is " + clazz.getName());
            }

        }
        // No early return happens on a failure; every change is visited first and the result comes
        // from returnAtEndOfRule.
        return returnAtEndOfRule(changeSet, dynamicRule, isRollback);
    }

    protected abstract ChangeType getChangeTypeParameterValue(DynamicRule dynamicRule);

    protected abstract DynamicRuleParameterEnum getChangeTypeParameter();

    protected abstract String getDatabaseDisplayName();

    /**
     * Rules are tried in order: an unset expected value matches anything, a custom check wins
     * next, and only then is the comparison chosen by the runtime type of the changed value.
     */
    private static boolean isEquals(DynamicRule dynamicRule, Change change, RuleParameterWithGetter rpwg) {
        final Object changeValue = rpwg.getGetter().apply(change);
        Object expectedValue = dynamicRule.getParameterValue(rpwg.getRuleParameter().getParameter());
        BiPredicate<Object, Object> customEqualityCheck = rpwg.getCustomEqualityCheck();

        if (expectedValue == null) {
            return true;
        } else if (customEqualityCheck != null) {
            return customEqualityCheck.test(changeValue, expectedValue);
        } else if (changeValue instanceof List<?>) {
            // Each part of the split expected text is a case-insensitive regex that must fully
            // match at least one list element. For example, parts "id" and "name" against [ID,
            // email, NAME] give true, but against [ID, email] give false; elements are cast to
            // String, so non-string elements throw ClassCastException.
            final List<String> split = StringListGetter.split(String.valueOf(expectedValue));
            return split.stream()
                    .allMatch(desired -> ((List<?>) changeValue).stream()
                            .anyMatch(nka -> Pattern.compile(desired, Pattern.CASE_INSENSITIVE).matcher((String)nka).matches()));
        } else if (changeValue instanceof Long) {
            // The expected text is parsed as a Long before comparing, so a non-numeric expected
            // value throws NumberFormatException here.
            return Objects.equals(changeValue, Long.valueOf(String.valueOf(expectedValue)));
        } else if (changeValue instanceof String) {
            // matches() needs the whole trimmed value to fit, so pattern "foo" fails on "foo_bar";
            // unlike the list case this match is case-sensitive and the pattern itself is not
            // trimmed.
            return Pattern.compile(String.valueOf(expectedValue)).matcher(String.valueOf(changeValue).trim()).matches();
        } else {
            return Objects.equals(changeValue, expectedValue);
        }
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, DynamicRule dynamicRule) {
        return internalEvaluate(changeSet, changeSet.getChanges(), dynamicRule, false);
    }

    @Override
    public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> changes, Database database, DynamicRule dr) {
        // The changes argument is ignored; the rollback block's changes are read from the change
        // set, and isRollback is passed as true to the failure and result calls.
        return internalEvaluate(changeSet, changeSet.getRollback().getChanges(), dr, true);
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule dynamicRule) {
        return false;
    }

    @Override
    public List<String> getTags() {
        return Collections.emptyList();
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
    public String getDescription() {
        return "This check triggers when " + getDatabaseDisplayName() + " changetype attributes do not match the user-supplied string or regex pattern.";
    }

    @Override
    public List<RuleParameter<?>> generateSecondaryParameters(List<DynamicRuleParameter> newParameterValues) {
        // The first parameter whose enum equals the change-type parameter supplies the type key;
        // if none is present a NoSuchElementException naming that parameter is thrown.
        final Optional<DynamicRuleParameter> optional = newParameterValues.stream().filter(drp -> drp.getParameterAsEnum().equals(getChangeTypeParameter())).findFirst();
        final DynamicRuleParameter changeTypeParam = optional.isPresent() ? optional.get() : null;
        if (changeTypeParam == null) {
            throw new NoSuchElementException("No element '" + getChangeTypeParameter().description + "' found");
        }
        return getSecondaryParameters().get(changeTypeParam.getValue()).stream().map(RuleParameterWithGetter::getRuleParameter).collect(Collectors.toList());
    }

    @Override
    public List<ScopeEnum> getScope() {
        return Collections.singletonList(ScopeEnum.CHANGELOG);
    }

    /**
     * The single top-level parameter is the change type: its validator converts the raw value
     * through the enum's value getter and rejects any value that is not a map key, and getOptions
     * lists those keys.
     */
    @Override
    public List<RuleParameter<?>> getParameters() {
        return Arrays.asList(
                new RuleParameter<ChangeType>(getChangeTypeParameter(), (value, existingValues) -> {
                    if (!getSecondaryParameters().containsKey(getChangeTypeParameter().getValueGetter().convert(value))) {
                        throw new IllegalArgumentException("This check does not currently support " + value);
                    }
                    return true;
                }, null) {
                    @Override
                    public String getOptions() {
                        return DynamicRuleParameterEnum.enumOptionsToString(getSecondaryParameters().keySet().toArray(new Enum[0]));
                    }
                }
        );
    }

    /**
     * Describes one checkable attribute; the two explicit constructors leave customEqualityCheck
     * null, so only the Lombok all-arguments constructor can supply a custom comparison.
     */
    @Data
    @AllArgsConstructor
    public static class RuleParameterWithGetter {
        private final RuleParameter<?> ruleParameter;
        private final Function<Change, Object> getter;
        private final boolean isIdentifier;
        private final BiPredicate<Object, Object> customEqualityCheck;

        public RuleParameterWithGetter(RuleParameter<?> ruleParameter, Function<Change, Object> getter) {
            this(ruleParameter, getter, false);
        }
        public RuleParameterWithGetter(RuleParameter<?> ruleParameter, Function<Change, Object> getter, boolean isIdentifier) {
            this.ruleParameter = ruleParameter;
            this.getter = getter;
            this.isIdentifier = isIdentifier;
            this.customEqualityCheck = null;
        }
    }
}
