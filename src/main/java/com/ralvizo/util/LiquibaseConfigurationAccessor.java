package com.ralvizo.util;

/**
 * Handed to Python check scripts as "liquibase_config_binding". Nothing in the Java code calls a
 * member of it; the scripts' helper modules that would are not part of this code.
 */
public class LiquibaseConfigurationAccessor {
}
