package com.dradedex.liquibase.ext.history;

import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.AbstractChangeExecListener;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.changelog.visitor.DefaultChangeExecListener;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.ChangeExecListenerCommandStep;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;

/**
 * Joins the history service to the database changing commands (update and rollback families):
 * it stands in for the host's change exec listener step and adds a listener that records each
 * changeset outcome in the history table.
 */
@CommandOverride(override = ChangeExecListenerCommandStep.class)
public class DatabaseChangeLogHistoryCommandStep extends ChangeExecListenerCommandStep {

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        super.run(resultsBuilder);
        CommandScope commandScope = resultsBuilder.getCommandScope();
        Object listener = commandScope.getDependency(ChangeExecListener.class);
        if (listener instanceof DefaultChangeExecListener) {
            ((DefaultChangeExecListener) listener).addListener(new HistoryListener(commandScope));
        }
    }

    private static class HistoryListener extends AbstractChangeExecListener {

        private final CommandScope commandScope;
        /**
         * Shared by the rows of this command, so update-sql creates the table once in its output.
         */
        private final AtomicBoolean didCreateTable = new AtomicBoolean();

        HistoryListener(CommandScope commandScope) {
            this.commandScope = commandScope;
        }

        @Override
        public void ran(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, ChangeSet.ExecType execType) {
            record(changeSet, execType.name(), database, false);
        }

        @Override
        public void runFailed(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, Exception exception) {
            record(changeSet, ChangeSet.ExecType.FAILED.name(), database, true);
        }

        @Override
        public void rolledBack(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {
            record(changeSet, DatabaseChangeLogHistoryService.ROLLED_BACK, database, false);
        }

        private void record(ChangeSet changeSet, String outcome, Database database, boolean commit) {
            try {
                Scope.getCurrentScope().getSingleton(DatabaseChangeLogHistoryServiceFactory.class).getService(database)
                        .recordHistory(changeSet, outcome, commandScope, database, didCreateTable);
                // the failed changeset's work was rolled back and nothing commits after it
                if (commit) {
                    database.commit();
                }
            } catch (DatabaseException e) {
                throw new UnexpectedLiquibaseException(e);
            }
        }
    }
}
