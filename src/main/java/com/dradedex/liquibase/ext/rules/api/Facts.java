package com.dradedex.liquibase.ext.rules.api;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The set of facts known to the rules engine, one per name.
 */
public class Facts implements Iterable<Fact<?>> {

    private final Set<Fact<?>> facts = new HashSet<>();

    /**
     * Adds a fact, replacing an existing fact of the same name.
     */
    public <T> void put(String name, T value) {
        add(new Fact<>(name, value));
    }

    /**
     * Adds a fact, replacing an existing fact of the same name.
     */
    public <T> void add(Fact<T> fact) {
        facts.remove(fact);
        facts.add(fact);
    }

    /**
     * @return the fact with the given name, or null
     */
    public Fact<?> getFact(String name) {
        return facts.stream().filter(fact -> fact.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public Iterator<Fact<?>> iterator() {
        return facts.iterator();
    }

    @Override
    public String toString() {
        return "Facts{" + facts + '}';
    }
}
