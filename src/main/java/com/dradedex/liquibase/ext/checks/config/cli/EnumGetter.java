/*
 * Turns typed text into a constant of the given enum by matching its name in any case, and
 * describes the choices from the constant names.
 */
package com.dradedex.liquibase.ext.checks.config.cli;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;

import java.util.Arrays;

/**
 * Reads the name of an enum constant, in any case.
 */
public class EnumGetter<E extends Enum<E>> extends AbstractCommandLineValueGetter<E> {

    public EnumGetter(Class<E> enumClass) {
        super(enumClass);
    }

    @Override
    public boolean validate(E input) {
        return input != null;
    }

    @Override
    public E convert(String input) {
        return getEnumIgnoreCase(input, getType());
    }

    @Override
    public String describe() {
        return "options: " + DynamicRuleParameterEnum.enumOptionsToString(getType().getEnumConstants());
    }

    /**
     * Trims the name, then returns the first constant whose name is equal to it ignoring case. For
     * example, " regexp " gives REGEXP. No match, including a null name, throws
     * IllegalArgumentException listing every constant.
     */
    public static <T extends Enum<T>> T getEnumIgnoreCase(String name, Class<T> enumClass) {
        return Arrays.stream(enumClass.getEnumConstants())
                .filter(e -> e.name().equalsIgnoreCase(name == null ? null : name.trim()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("'" + name + "' is not one of "
                        + DynamicRuleParameterEnum.enumOptionsToString(enumClass.getEnumConstants())));
    }
}
