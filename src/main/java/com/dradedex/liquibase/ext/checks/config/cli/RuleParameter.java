package com.dradedex.liquibase.ext.checks.config.cli;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A parameter a configurable check takes: which one, how a typed value is checked, when it is asked
 * for, and its default.
 *
 * @param <T> the type of the default value
 */
public class RuleParameter<T> {

    private final DynamicRuleParameterEnum parameter;
    private final BiFunction<String, List<DynamicRuleParameter>, Boolean> validator;
    private final Function<List<DynamicRuleParameter>, Boolean> shouldPrompt;
    private final T defaultValue;
    private final boolean optional;
    private final boolean addedAfterRelease;

    public RuleParameter(DynamicRuleParameterEnum parameter) {
        this(parameter, null, null);
    }

    public RuleParameter(DynamicRuleParameterEnum parameter,
                         BiFunction<String, List<DynamicRuleParameter>, Boolean> validator,
                         Function<List<DynamicRuleParameter>, Boolean> shouldPrompt) {
        this(parameter, validator, shouldPrompt, null, false);
    }

    public RuleParameter(DynamicRuleParameterEnum parameter,
                         BiFunction<String, List<DynamicRuleParameter>, Boolean> validator,
                         Function<List<DynamicRuleParameter>, Boolean> shouldPrompt,
                         T defaultValue, boolean optional) {
        this(parameter, validator, shouldPrompt, defaultValue, optional, false);
    }

    public RuleParameter(DynamicRuleParameterEnum parameter,
                         BiFunction<String, List<DynamicRuleParameter>, Boolean> validator,
                         Function<List<DynamicRuleParameter>, Boolean> shouldPrompt,
                         T defaultValue, boolean optional, boolean addedAfterRelease) {
        this.parameter = parameter;
        this.validator = validator;
        this.shouldPrompt = shouldPrompt;
        this.defaultValue = defaultValue;
        this.optional = optional;
        this.addedAfterRelease = addedAfterRelease;
    }

    public DynamicRuleParameterEnum getParameter() {
        return parameter;
    }

    /**
     * @return the default given to this rule's parameter, else the parameter's own default
     */
    public Object getDefaultValue() {
        return defaultValue != null ? defaultValue : parameter.defaultValue;
    }

    /**
     * @return the values accepted, as shown at the prompt
     */
    public String getOptions() {
        return parameter.getValueGetter().describe();
    }

    public Function<List<DynamicRuleParameter>, Boolean> getShouldPrompt() {
        return shouldPrompt;
    }

    /**
     * @return whether this parameter applies, given the values set so far
     */
    public boolean shouldPrompt(List<DynamicRuleParameter> newParameterValues) {
        return shouldPrompt == null || Boolean.TRUE.equals(shouldPrompt.apply(newParameterValues));
    }

    /**
     * @return whether an empty answer is accepted
     */
    public boolean isOptional() {
        return optional;
    }

    public boolean isAddedAfterRelease() {
        return addedAfterRelease;
    }

    /**
     * Converts a typed value, validating it with the parameter's value getter and this rule's validator.
     *
     * @throws IllegalArgumentException when the value is not valid
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object convertAndValidate(String input, List<DynamicRuleParameter> newParameterValues) {
        AbstractCommandLineValueGetter getter = parameter.getValueGetter();
        Object value = getter.convert(input);
        if (!getter.validate(value)) {
            throw new IllegalArgumentException("'" + input + "' is not a valid value for " + parameter.name());
        }
        if (validator != null && !Boolean.TRUE.equals(validator.apply(input, newParameterValues))) {
            throw new IllegalArgumentException("'" + input + "' is not a valid value for " + parameter.name());
        }
        return value;
    }

    @Override
    public String toString() {
        return parameter.name();
    }
}
