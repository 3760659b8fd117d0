package com.dradedex.liquibase.ext.checks.config;

/**
 * The database types a change can name in its dbms attribute.
 */
public enum DbmsEnum {
    MONGODB
}
