/*
 * Captures a Liquibase snapshot of a database for the given schemas, leaving out Liquibase's own
 * tracking tables. takeSnapshot runs the "snapshot" command with a SnapshotControl from
 * createSnapshotControl. That method looks up the tracking table names for the database and passes
 * them to createSnapshotControlExcludingTables, which callers can also use directly with any list
 * of tables to hide.
 */
package com.dradedex.liquibase.ext.util;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import liquibase.Scope;
import liquibase.command.CommandResults;
import liquibase.command.CommandScope;
import liquibase.command.core.SnapshotCommandStep;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.database.Database;
import liquibase.database.LiquibaseTableNamesFactory;
import liquibase.database.OfflineConnection;
import liquibase.diff.output.StandardObjectChangeFilter;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.DatabaseObjectFactory;
import liquibase.util.StringUtil;

public class DatabaseSnapshotHelper {
    private DatabaseSnapshotHelper() {
    }

    /**
     * Any failure inside the command, not only a DatabaseException, is rethrown as a
     * DatabaseException. Its message depends on whether the connection is offline (a snapshot
     * named in the URL) or live, and the original exception is kept as the cause.
     */
    public static DatabaseSnapshot takeSnapshot(String url, Database database, String schemas) throws DatabaseException {
        AtomicReference<DatabaseSnapshot> snapshot = new AtomicReference<>();
        try {
                CommandScope snapshotCommand = new CommandScope("snapshot");
                snapshotCommand.addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, database);
                snapshotCommand.addArgumentValue(SnapshotCommandStep.SCHEMAS_ARG, schemas);
                snapshotCommand.addArgumentValue(SnapshotCommandStep.SNAPSHOT_CONTROL_ARG, createSnapshotControl(database));
                snapshotCommand.setOutput(null);
                CommandResults results = snapshotCommand.execute();
                // The command publishes its result under the key "snapshot", and the cast expects
                // that value to be a DatabaseSnapshot.
                snapshot.set((DatabaseSnapshot) results.getResult("snapshot"));
        } catch (Exception e) {
            String message;
            if (database.getConnection() instanceof OfflineConnection) {
                message = "The snapshot specified in the URL property cannot be accessed. Database-scoped checks cannot be completed.\nPlease check all database properties and credentials and try again.";
            } else {
                message = "The database target specified in the URL property cannot be accessed. Database-scoped checks cannot be completed.\nPlease check all database properties and credentials and try again.";
            }
            throw new DatabaseException(message, e);
        }
        return snapshot.get();
    }

    private static SnapshotControl createSnapshotControl(Database database) {
        LiquibaseTableNamesFactory liquibaseTableNamesFactory = Scope.getCurrentScope().getSingleton(LiquibaseTableNamesFactory.class);
        List<String> liquibaseTableNames = liquibaseTableNamesFactory.getLiquibaseTableNames(database);
        return createSnapshotControlExcludingTables(database, liquibaseTableNames);
    }

    public static SnapshotControl createSnapshotControlExcludingTables(Database database, List<String> excludedTableNames) {
        // Builds one exclude pattern covering every name, each with a case-insensitive table
        // prefix. For names A and B the text is "table:(?i)A, table:(?i)B".
        StandardObjectChangeFilter filterLiquibaseTables = new StandardObjectChangeFilter(StandardObjectChangeFilter.FilterType.EXCLUDE,
            "table:(?i)" + StringUtil.join(excludedTableNames, ", table:(?i)"));
        // Every standard object type is requested, so the filter is what narrows the capture.
        Set<Class<? extends DatabaseObject>> typesSet = DatabaseObjectFactory.getInstance().getStandardTypes();
        Class<? extends DatabaseObject>[] typesArray = typesSet.toArray(new Class[0]);
        return new SnapshotControl(database, filterLiquibaseTables, typesArray);
    }
}
