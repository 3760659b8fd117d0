package com.dradedex.liquibase.ext.checks.config;

/**
 * A consumer of four arguments.
 */
@FunctionalInterface
public interface QuadConsumer<A, B, C, D> {

    void accept(A a, B b, C c, D d);
}
