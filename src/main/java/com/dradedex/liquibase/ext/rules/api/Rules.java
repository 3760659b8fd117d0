/*
 * Holds rules in a TreeSet, so they iterate in compareTo order, and a rule comparing equal to one
 * already added is dropped.
 */
package com.dradedex.liquibase.ext.rules.api;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * The rules to fire, iterated in their natural (compareTo) order.
 */
public class Rules implements Iterable<Rule> {

    private final Set<Rule> rules = new TreeSet<>();

    public Rules(Object... rules) {
        for (Object rule : rules) {
            // Each argument is cast to Rule, so any other type throws ClassCastException.
            this.rules.add((Rule) rule);
        }
    }

    public boolean isEmpty() {
        return rules.isEmpty();
    }

    @Override
    public Iterator<Rule> iterator() {
        return rules.iterator();
    }
}
