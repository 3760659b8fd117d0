package com.dradedex.liquibase.ext.rules.core;

import com.dradedex.liquibase.ext.rules.api.Fact;
import com.dradedex.liquibase.ext.rules.api.Facts;

/**
 * Reads a fact's value with the type the caller expects.
 */
public class FactsAccessor<T> {

    /**
     * @return the value of the named fact, or null when facts is null or holds no such fact
     */
    @SuppressWarnings("unchecked")
    public T getFact(String name, Facts facts) {
        if (facts == null) {
            return null;
        }
        Fact<?> fact = facts.getFact(name);
        return fact == null ? null : (T) fact.getValue();
    }
}
