package com.dradedex.liquibase.ext.checks.config;

/**
 * A change type a check can be configured for: the change class it matches and the name shown in messages.
 */
public interface ChangeType {

    Class<?> getClazz();

    String getName();
}
