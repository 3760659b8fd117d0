/*
 * Tests two condition operands for inequality using the equals operator's trimming and quote
 * stripping, so "a" != a evaluates to false.
 */
package com.dradedex.liquibase.ext.flow.condition.operator;

/**
 * "left != right": the negation of {@link EqualsConditionOperator}.
 */
public class NotEqualsConditionOperator implements ConditionOperator {

    @Override
    public String getTextualRepresentation() {
        return "!=";
    }

    @Override
    public boolean evaluate(String leftOperand, String rightOperand) {
        return !EqualsConditionOperator.unquote(leftOperand).equals(EqualsConditionOperator.unquote(rightOperand));
    }
}
