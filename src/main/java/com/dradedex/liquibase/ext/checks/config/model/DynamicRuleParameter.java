/*
 * Stores one rule parameter as the enum constant's name plus an untyped value, and converts the
 * name back to the enum on request. Equality, hashing and printing all use that name and value.
 */
package com.dradedex.liquibase.ext.checks.config.model;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;

import java.util.Objects;

import lombok.Getter;

/**
 * One parameter value of a configured rule, as the settings file holds it: the parameter's name and its value.
 */
@Getter
public class DynamicRuleParameter {

    private final String parameter;
    private final Object value;

    public DynamicRuleParameter(DynamicRuleParameterEnum parameter, Object value) {
        this.parameter = parameter.name();
        this.value = value;
    }

    public DynamicRuleParameterEnum getParameterAsEnum() {
        // Enum.valueOf throws IllegalArgumentException if no constant has the stored name.
        return DynamicRuleParameterEnum.valueOf(parameter);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DynamicRuleParameter that = (DynamicRuleParameter) o;
        // The value may be null, so it is compared with Objects.equals, while the name is always
        // set from a constant.
        return parameter.equals(that.parameter) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parameter, value);
    }

    @Override
    public String toString() {
        return parameter + " = " + value;
    }
}
