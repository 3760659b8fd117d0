/*
 * Maps each supported changeset attribute to the Java type of its value and to a function that
 * reads that value from a ChangeSet, so callers can pick an attribute by constant and extract it
 * generically. Lombok generates the two-argument constructor used by every constant and the
 * getters for both fields.
 */
package com.dradedex.liquibase.ext.checks;

import java.util.function.Function;

import liquibase.changelog.ChangeSet;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public enum ChangesetAttributes {

    ID(String.class, ChangeSet::getId),
    AUTHOR(String.class, ChangeSet::getAuthor),
    /**
     * Context and context filter are read as their original strings from the expression objects,
     * not rebuilt from parsed contexts.
     */
    CONTEXT(String.class, ChangeSet -> ChangeSet.getContexts().getOriginalString()),
    CONTEXT_FILTER(String.class, ChangeSet -> ChangeSet.getContextFilter().getOriginalString()),
    LABELS(String.class, ChangeSet -> ChangeSet.getLabels().toString()),
    DBMS(String.class, ChangeSet::getDbmsOriginalString),
    RUN_ON_CHANGE(Boolean.class, ChangeSet::isRunOnChange),
    RUN_ALWAYS(Boolean.class, ChangeSet::isAlwaysRun),
    FAIL_ON_ERROR(Boolean.class, ChangeSet::getFailOnError),
    ON_VALIDATION_FAIL(String.class, ChangeSet::getOnValidationFail),
    RUN_IN_TRANSACTION(Boolean.class, ChangeSet::isRunInTransaction),
    LOGICAL_FILE_PATH(String.class, ChangeSet::getLogicalFilePath),
    OBJECT_QUOTING_STRATEGY(String.class, ChangeSet::getObjectQuotingStrategy),
    CREATED(String.class, ChangeSet::getCreated),
    RUN_ORDER(String.class, ChangeSet::getRunOrder),
    IGNORE(Boolean.class, ChangeSet::isIgnore),
    RUN_WITH(String.class, ChangeSet::getRunWith),
    RUN_WITH_SPOOL_FILE(String.class, ChangeSet::getRunWithSpoolFile);

    /**
     * Declared type of the value the getter returns, e.g. Boolean for RUN_ON_CHANGE and String for
     * AUTHOR, so callers know how to treat the Object result.
     */
    @Getter
    private final Class<?> type;

    @Getter
    private final Function<ChangeSet, Object> valueGetter;

}
