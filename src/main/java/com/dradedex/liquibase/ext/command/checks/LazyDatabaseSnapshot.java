package com.dradedex.liquibase.ext.command.checks;

import liquibase.database.Database;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;

/**
 * The snapshot of the database that the database-scope checks read. It is taken on first use
 * only, so a run whose checks never look at the database does not snapshot it.
 */
public class LazyDatabaseSnapshot {

    private final Database database;
    private DatabaseSnapshot snapshot;

    public LazyDatabaseSnapshot(Database database) {
        this.database = database;
    }

    public Database getDatabase() {
        return database;
    }

    public DatabaseSnapshot getSnapshot() throws CommandExecutionException {
        if (snapshot == null) {
            try {
                snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(database.getDefaultSchema(), database, new SnapshotControl(database));
            } catch (DatabaseException | InvalidExampleException e) {
                throw new CommandExecutionException("Unable to take a snapshot of the database: " + e.getMessage(), e);
            }
        }
        return snapshot;
    }

    /**
     * Compares the snapshot with an empty database, so every object of the snapshot is among the
     * missing objects of the result.
     */
    public DiffResult createDiffResult() throws DatabaseException, InvalidExampleException, CommandExecutionException {
        DatabaseSnapshot referenceSnapshot = getSnapshot();
        CompareControl compareControl = new CompareControl(referenceSnapshot.getSnapshotControl().getTypesToInclude());
        return DiffGeneratorFactory.getInstance().compare(referenceSnapshot, null, compareControl);
    }
}
