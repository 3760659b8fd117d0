/*
 * An abstract changelog rule that compares one or more changeset attributes, named in the
 * ATTRIBUTE parameter, against a search string using an equality check the subclass defines.
 * Evaluation reads each listed attribute from the changeset, gathers those that fail the check,
 * records one failure naming all of them, and then lets returnAtEndOfRule give the result.
 * Parameter validation limits ATTRIBUTE to attributes whose type fits the subclass's permitted
 * type, and to a single entry unless multiple attributes are allowed. For rules whose permitted
 * type can hold a Boolean, SEARCH_STRING must be true or false.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.ChangesetAttributes;
import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.cli.StringEnumListGetter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseDynamicForecastRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import liquibase.changelog.ChangeSet;
import liquibase.structure.DatabaseObject;

public abstract class AbstractChangesetAttributesRule extends AbstractLiquibaseDynamicForecastRule {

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
    public List<ScopeEnum> getScope() {
        return Collections.singletonList(ScopeEnum.CHANGELOG);
    }

    /**
     * Final, so subclasses shape the outcome only through equalityCheck and getFailureMessage.
     */
    @Override
    public final boolean internalEvaluate(ChangeSet changeSet, DynamicRule dynamicRule) {
        String attributeValue = dynamicRule.getParameterValue(DynamicRuleParameterEnum.ATTRIBUTE);
        String searchString = dynamicRule.getParameterValue(DynamicRuleParameterEnum.SEARCH_STRING);
        List<ChangesetAttributes> attributes = StringEnumListGetter.split(attributeValue, ChangesetAttributes.class, true);
        List<ChangesetAttributes> wrongAttributes = new ArrayList<>();
        for (ChangesetAttributes attribute : attributes) {
            // String.valueOf turns a null attribute value into the text "null", which is then
            // compared like any other value.
            String changesetAttribute = String.valueOf(attribute.getValueGetter().apply(changeSet));
            if (changesetAttribute != null && !equalityCheck(changesetAttribute, searchString)) {
                wrongAttributes.add(attribute);
            }
        }
        // Every mismatching attribute goes into one combined failure message for the changeset,
        // not one failure per attribute.
        if (!wrongAttributes.isEmpty()) {
            addFailureRuleIteration(changeSet, getFailureMessage(wrongAttributes, searchString), dynamicRule);
        }
        return returnAtEndOfRule(
                changeSet, dynamicRule,
                false
        );
    }

    protected abstract boolean equalityCheck(String attribute, String searchString);

    protected abstract String getFailureMessage(List<ChangesetAttributes> wrongAttributes, String searchString);

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule dynamicRule) {
        // no implementation for evaluating a database object
        // this rule only supports changelog changesets
        return false;
    }

    @Override
    public abstract String getShortName();

    public abstract Class<?> getPermittedType();

    @Override
    public List<RuleParameter<?>> getParameters() {
        return Arrays.asList(
            new RuleParameter<String>(DynamicRuleParameterEnum.ATTRIBUTE, (value, newParameterValues) -> {
                List<ChangesetAttributes> changesetAttributes = StringEnumListGetter.split(value, ChangesetAttributes.class, true);
                // Validation runs only when the parameter is set, so the attribute count limit
                // applies to the text being submitted.
                if (!allowMultipleAttributes() && changesetAttributes.size() > 1) {
                    throw new IllegalArgumentException("Only one attribute is allowed for this rule");
                }
                // The attribute's type must be the permitted type or a supertype of it, so a
                // Boolean permitted type accepts attributes typed Boolean or Object but not
                // String.
                boolean allMatch = changesetAttributes.stream().allMatch(attribute1 -> attribute1.getType().isAssignableFrom(getPermittedType()));
                if (!allMatch) {
                    throw new IllegalArgumentException("All attributes must be of type " + getPermittedType().getSimpleName());
                }
                return true;
            }, null) {
                @Override
                public String getOptions() {
                    // Lists only the attributes that pass the same type filter as the validator,
                    // so the options shown fit the type rule, though not the single-attribute
                    // limit.
                    return Arrays.toString(Arrays.stream(ChangesetAttributes.values())
                        .filter(attribute -> attribute.getType().isAssignableFrom(AbstractChangesetAttributesRule.this.getPermittedType()))
                        .toArray(ChangesetAttributes[]::new));
                }
            },
            new RuleParameter<>(
                DynamicRuleParameterEnum.SEARCH_STRING,
                (value, newParameterValues) -> {
                    // Applies when the permitted type can hold a Boolean, such as Boolean itself;
                    // the test ignores case, so "TRUE" passes, and for any other permitted type
                    // every value is accepted.
                    if (getPermittedType().isAssignableFrom(Boolean.class)) {
                        String valueStr = String.valueOf(value);
                        if (!"true".equalsIgnoreCase(valueStr) && !"false".equalsIgnoreCase(valueStr)) {
                            throw new IllegalArgumentException("Search string must be either 'true' or 'false'");
                        }
                        return true;
                    } else {
                        return true;
                    }
                },
                null
            )
        );
    }

    @Override
    public abstract String getDescription();

    public abstract boolean allowMultipleAttributes();

    @Override
    public abstract int getPriority();
}
