/*
 * Holds one named value for the rules engine. Equality and hashing use the name alone, so a hash
 * set of facts keeps at most one fact per name.
 */
package com.dradedex.liquibase.ext.rules.api;

import java.util.Objects;

/**
 * A named fact handed to rules. Facts are equal when their names are equal.
 */
public class Fact<T> {

    private final String name;
    private final T value;

    public Fact(String name, T value) {
        // Rejected here because equals and hashCode dereference the name; the value may be null.
        Objects.requireNonNull(name, "Fact name must not be null");
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Fact)) return false;
        return name.equals(((Fact<?>) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "Fact{name='" + name + "', value=" + value + '}';
    }
}
