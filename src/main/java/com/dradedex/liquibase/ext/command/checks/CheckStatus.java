/*
 * Names the enabled and disabled check states, plus ALL.
 */
package com.dradedex.liquibase.ext.command.checks;

public enum CheckStatus {
    ENABLED,
    DISABLED,
    ALL
}
