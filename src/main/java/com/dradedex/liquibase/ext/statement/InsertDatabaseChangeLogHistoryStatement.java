package com.dradedex.liquibase.ext.statement;

import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.changelog.ChangeSet;
import liquibase.command.CommandScope;
import liquibase.statement.AbstractSqlStatement;

/**
 * One history row: the changeset, its outcome and the command that ran it. didCreateTable is shared
 * by the statements of one run, so SQL written to a logging executor creates the table only once.
 */
public class InsertDatabaseChangeLogHistoryStatement extends AbstractSqlStatement {

    private final ChangeSet changeSet;
    private final String outcome;
    private final CommandScope commandScope;
    private final boolean loggingExecutor;
    private final AtomicBoolean didCreateTable;

    public InsertDatabaseChangeLogHistoryStatement(ChangeSet changeSet, String outcome, CommandScope commandScope,
                                                   boolean loggingExecutor, AtomicBoolean didCreateTable) {
        this.changeSet = changeSet;
        this.outcome = outcome;
        this.commandScope = commandScope;
        this.loggingExecutor = loggingExecutor;
        this.didCreateTable = didCreateTable;
    }

    public ChangeSet getChangeSet() {
        return changeSet;
    }

    public String getOutcome() {
        return outcome;
    }

    public CommandScope getCommandScope() {
        return commandScope;
    }

    public boolean isLoggingExecutor() {
        return loggingExecutor;
    }

    public AtomicBoolean getDidCreateTable() {
        return didCreateTable;
    }
}
