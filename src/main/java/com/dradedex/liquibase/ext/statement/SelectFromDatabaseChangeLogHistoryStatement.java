/*
 * Carries the verbose choice for a history select and builds no SQL itself.
 */
package com.dradedex.liquibase.ext.statement;

import liquibase.statement.AbstractSqlStatement;

public class SelectFromDatabaseChangeLogHistoryStatement extends AbstractSqlStatement {

    /**
     * Boxed, so it can be null as well as true or false.
     */
    private final Boolean verbose;

    public SelectFromDatabaseChangeLogHistoryStatement(Boolean verbose) {
        this.verbose = verbose;
    }

    public Boolean getVerbose() {
        return verbose;
    }
}
