package com.dradedex.liquibase.ext.scripts;

import java.io.Reader;

import javax.script.Bindings;

import liquibase.exception.LiquibaseException;

/**
 * Runs scripts of one language. Implementations are found through
 * META-INF/services/com.dradedex.liquibase.ext.scripts.ScriptExecutor.
 */
public interface ScriptExecutor {

    boolean supports(String scriptType);

    /**
     * The priority of this executor for the script type; -1 when it cannot run it.
     */
    int getPriority(String scriptType);

    /**
     * The values the script sees; set before eval.
     */
    void setBindings(Bindings bindings);

    Object eval(Reader reader) throws LiquibaseException;

    /**
     * Frees what the executor keeps between evals.
     */
    default void close() {
    }
}
