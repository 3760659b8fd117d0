package com.dradedex.liquibase.ext.flow.condition;

/**
 * String helpers that flow file conditions can call by their plain names, e.g. isEmpty(x);
 * Condition prefixes such calls with this class name.
 */
public class FlowStringUtil {

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
