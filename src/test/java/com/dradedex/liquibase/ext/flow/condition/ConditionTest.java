/*
 * Checks how a condition string is evaluated. Condition.fromString first replaces ${NAME}
 * placeholders with the given variables and tries to compile the result as MVEL, with helper calls
 * such as isEmpty. When MVEL cannot resolve the text, evaluation falls back to plain ==/!=
 * operators. An empty condition gives no Condition, and an unknown variable fails at fromString
 * rather than at evaluate.
 */
package com.dradedex.liquibase.ext.flow.condition;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ConditionTest {

    /**
     * Builds and evaluates in one step; a null from fromString would surface here as a
     * NullPointerException.
     */
    private static boolean evaluate(String condition, Map<String, Object> variables) {
        return Condition.fromString(condition, variables).evaluate();
    }

    @Test
    void mvelEvaluatesConditionsWithVariablesAndHelperCalls() {
        Map<String, Object> variables = new HashMap<>();
        variables.put("ENV", "dev");
        variables.put("COUNT", 3);
        variables.put("EMPTY", "");
        variables.put("NAME", "it's");

        // After substitution this reads 'dev' == 'dev' && 3 > 2, so a numeric value is compared as
        // a number.
        assertTrue(evaluate("'${ENV}' == 'dev' && ${COUNT} > 2", variables));
        // The helper name matches whatever its case, since ISEMPTY and isEmpty both resolve.
        assertTrue(evaluate("ISEMPTY(\"${EMPTY}\")", variables));
        assertFalse(evaluate("isEmpty('${ENV}')", variables));
        // Two calls of one helper are each qualified once.
        assertTrue(evaluate("isEmpty(\"${EMPTY}\") && isEmpty(\"\")", variables));
        // The quote inside the value is escaped, so it stays inside the literal.
        assertTrue(evaluate("'${NAME}' == \"it's\" && ${COUNT} > 2", variables));
        // An empty condition yields null instead of a condition that is always true.
        assertNull(Condition.fromString("", variables));
    }

    @Test
    void whatMvelCannotCompileFallsBackToTheConditionOperators() {
        Map<String, Object> variables = new HashMap<>();
        variables.put("ENV", "dev");

        // Substitution gives dev == "prod"; the bare dev is no MVEL property, so the operator
        // fallback compares the texts and gets false.
        assertFalse(evaluate("${ENV} == \"prod\"", variables));
        // Under the fallback, quotes are not needed around either side: dev == dev holds.
        assertTrue(evaluate("${ENV} == dev", variables));
        assertTrue(evaluate("${ENV} != 'prod'", variables));
        // Without == or != the fallback has nothing to split on, so the MVEL error is what reaches
        // the caller.
        RuntimeException noOperator = assertThrows(RuntimeException.class, () -> evaluate("${ENV} is dev", variables));
        assertTrue(noOperator.getMessage().contains("Unable to resolve MVEL property"), noOperator.getMessage());
        // The missing variable is reported while the string is built, before any evaluation.
        assertThrows(RuntimeException.class, () -> Condition.fromString("${MISSING} == 1", variables));
    }
}
