package com.dradedex.liquibase.ext.flow.condition.operator;

import liquibase.plugin.Plugin;

/**
 * An operator for conditions written as "left OP right" that MVEL cannot compile. Implementations
 * are registered in META-INF/services and need a public no-arg constructor.
 */
public interface ConditionOperator extends Plugin {

    /**
     * The operator text as written in a condition, e.g. "==". It becomes part of a regular
     * expression.
     */
    String getTextualRepresentation();

    boolean evaluate(String leftOperand, String rightOperand);
}
