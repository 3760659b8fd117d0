package com.dradedex.liquibase.ext.rules.api;

/**
 * The lifecycle stage a rule belongs to.
 */
public enum StageEnum {
    FORECAST
}
