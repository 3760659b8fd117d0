/*
 * Names two changeset filter choices: ALL and PENDING.
 */
package com.dradedex.liquibase.ext.rules.api;

public enum ChangeSetFilterEnum {
    ALL,
    PENDING,
}
