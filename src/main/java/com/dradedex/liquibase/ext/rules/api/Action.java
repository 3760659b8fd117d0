package com.dradedex.liquibase.ext.rules.api;

/**
 * Represents an action (program) triggered as consequence of {@link Rule rule} evaluation.
 *
 */
@FunctionalInterface
public interface Action {

    /**
     * Executes the action to be performed if the rule is evaluated as true.
     *
     * @param facts Available to the rule for the evaluation condition and the action perform.
     * @throws Exception Exceptions thrown on action execution.
     */
    void execute(Facts facts) throws Exception;

}
