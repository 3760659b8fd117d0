/*
 * Compares two condition operands as text: each is trimmed and loses one matching pair of quotes,
 * so 'abc' equals abc.
 */
package com.dradedex.liquibase.ext.flow.condition.operator;

/**
 * "left == right": the operands are compared as text, each without one pair of enclosing quotes.
 */
public class EqualsConditionOperator implements ConditionOperator {

    @Override
    public String getTextualRepresentation() {
        return "==";
    }

    @Override
    public boolean evaluate(String leftOperand, String rightOperand) {
        return unquote(leftOperand).equals(unquote(rightOperand));
    }

    static String unquote(String operand) {
        String value = operand == null ? "" : operand.trim();
        // The length check keeps a lone quote from counting as both ends, and mixed quotes such as
        // 'x" stay unchanged.
        if (value.length() >= 2
                && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'"))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
