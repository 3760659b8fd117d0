package com.dradedex.liquibase.ext.checks.config.model;

/**
 * Where a pattern matched in the SQL text of a change.
 */
public class MatcherContext {
    public boolean matchResult;
    public int start;
    public int end;
    public String sqlText;
}
