package com.dradedex.liquibase.ext.rules.api;

/**
 * Where a check looks: the changesets of a changelog, or the objects of a database.
 */
public enum ScopeEnum {
    CHANGELOG,
    DATABASE
}
