/*
 * Builds and writes one history row per changeset outcome. recordHistory checks the enabled flag,
 * takes the database's jdbc executor and hands it an insert statement. buildEntry gathers the
 * row's values from the changeset, the command scope, the MDC and the process, and uses
 * getArguments and getExecutedSql for the two composed columns. ROLLED_BACK is the outcome text
 * for rollbacks and also decides which SQL getExecutedSql renders.
 */
package com.dradedex.liquibase.ext.history;

import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.statement.InsertDatabaseChangeLogHistoryStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.ChecksumVersion;
import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.core.TagDatabaseChange;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.changelog.ChangeSet;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandScope;
import liquibase.configuration.ConfiguredValue;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.exception.RollbackImpossibleException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.executor.LoggingExecutor;
import liquibase.integration.IntegrationDetails;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;
import liquibase.structure.core.Table;
import liquibase.util.LiquibaseUtil;
import liquibase.util.NetUtil;
import liquibase.util.StringUtil;

/**
 * Issues the insert of the history table. A row is written per changeset outcome
 * while liquibase.dbclhistory.enabled is true.
 */
public class DatabaseChangeLogHistoryService {

    /**
     * The history listener passes ChangeSet.ExecType names for the other outcomes, such as FAILED;
     * getExecutedSql compares against this value to choose rollback SQL.
     */
    public static final String ROLLED_BACK = "ROLLED_BACK";

    public boolean historyTableExists(Database database) throws LiquibaseException {
        // The table is looked up in the Liquibase catalog and schema, under the name the
        // configuration gives for this database, and a snapshot query tells whether it exists.
        Table table = new Table(database.getLiquibaseCatalogName(), database.getLiquibaseSchemaName(),
                DatabaseChangelogHistoryConfiguration.getTableName(database));
        return SnapshotGeneratorFactory.getInstance().has(table, database);
    }

    /**
     * Writes the outcome of the changeset through the database's current executor: a logging
     * executor (update-sql) only prints the SQL, and didCreateTable keeps its CREATE to one per run.
     */
    public void recordHistory(ChangeSet changeSet, String outcome, CommandScope commandScope, Database database, AtomicBoolean didCreateTable) throws DatabaseException {
        // When history is disabled nothing is written and no executor is fetched.
        if (!DatabaseChangelogHistoryConfiguration.isEnabled()) {
            return;
        }
        // The current "jdbc" executor is fetched rather than built, so under update-sql the
        // logging executor receives the insert and prints it instead of running it; the boolean
        // passed tells the statement which case applies.
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        executor.execute(new InsertDatabaseChangeLogHistoryStatement(changeSet, outcome, commandScope,
                executor instanceof LoggingExecutor, didCreateTable));
    }

    public DatabaseChangeLogHistoryEntry buildEntry(ChangeSet changeSet, String outcome, CommandScope commandScope, Database database) {
        DatabaseChangeLogHistoryEntry entry = new DatabaseChangeLogHistoryEntry();
        entry.setId(changeSet.getId());
        entry.setAuthor(changeSet.getAuthor());
        entry.setFilename(changeSet.getFilePath());
        // The command name is an array of words joined with spaces, e.g. {"update", "sql"} gives
        // "update sql". A null scope leaves both the internal command and the arguments null.
        String internalCommand = commandScope == null ? null : String.join(" ", commandScope.getCommand().getName());
        // The outermost command (e.g. flow) is in the MDC; the command running the changeset is internal.
        Object commandName = Scope.getCurrentScope().getMdcManager().getAll().get("liquibaseCommandName");
        // With no MDC entry, the command column falls back to the internal command, so the two
        // columns hold the same value.
        entry.setCommand(commandName == null ? internalCommand : String.valueOf(commandName));
        entry.setInternalCommand(internalCommand);
        entry.setArguments(getArguments(commandScope));
        entry.setOutcome(outcome);
        // Times not set on the changeset fall back to the current time, so start and end are never
        // null.
        entry.setStart(changeSet.getOperationStartTime() == null ? new Date() : changeSet.getOperationStartTime());
        entry.setEnd(changeSet.getOperationStopTime() == null ? new Date() : changeSet.getOperationStopTime());
        // Missing or empty contexts and labels give null; otherwise their text is cut to 255
        // characters.
        entry.setContexts(changeSet.getContextFilter() == null || changeSet.getContextFilter().isEmpty() ? null : StringUtil.limitSize(changeSet.getContextFilter().toString(), 255));
        entry.setLabels(changeSet.getLabels() == null || changeSet.getLabels().isEmpty() ? null : StringUtil.limitSize(changeSet.getLabels().toString(), 255));
        // The checksum is always computed with the latest checksum version.
        entry.setMd5Sum(changeSet.generateCheckSum(ChecksumVersion.latest()).toString());
        entry.setDescription(StringUtil.limitSize(changeSet.getDescription(), 255));
        // Blank comments become null before the size limit is applied.
        entry.setComments(StringUtil.limitSize(StringUtil.trimToNull(changeSet.getComments()), 255));
        // The row takes the same deployment id as the host's changelog service for this database.
        entry.setDeploymentId(Scope.getCurrentScope().getSingleton(ChangeLogHistoryServiceFactory.class).getChangeLogService(database).getDeploymentId());
        entry.setExecutedSql(getExecutedSql(changeSet, outcome, database));
        entry.setLiquibaseVersion(LiquibaseUtil.getBuildVersion());
        entry.setHostname(NetUtil.getLocalHostName());
        entry.setSystemUser(System.getProperty("user.name"));
        IntegrationDetails integrationDetails = Scope.getCurrentScope().get(Scope.Attr.integrationDetails, IntegrationDetails.class);
        // The interface column is null when the scope holds no integration details.
        entry.setIinterface(integrationDetails == null ? null : integrationDetails.getName());
        // Each tagDatabase change overwrites the tag, so when a changeset has several, the last
        // one wins.
        for (Change change : changeSet.getChanges()) {
            if (change instanceof TagDatabaseChange) {
                entry.setTag(((TagDatabaseChange) change).getTag());
            }
        }
        return entry;
    }

    /**
     * The arguments given to the command, as name=value pairs; secret values stay obfuscated.
     */
    private String getArguments(CommandScope commandScope) {
        if (commandScope == null) {
            return null;
        }
        List<String> arguments = new ArrayList<>();
        for (CommandArgumentDefinition<?> definition : commandScope.getCommand().getArguments().values()) {
            ConfiguredValue<?> value = commandScope.getConfiguredValue(definition);
            // Only explicitly given values appear: missing, defaulted and null values are skipped.
            // Two set arguments give e.g. "url=jdbc:h2:mem:x, username=sa".
            if (value.found() && !value.wasDefaultValueUsed() && value.getValue() != null) {
                arguments.add(definition.getName() + "=" + value.getValueObfuscated());
            }
        }
        // When no argument qualifies, the column is null rather than an empty string.
        return arguments.isEmpty() ? null : String.join(", ", arguments);
    }

    /**
     * The SQL the outcome ran: a rollback runs the changeset's rollback changes or, when it has none,
     * the inverse of its changes in reverse order.
     */
    private String getExecutedSql(ChangeSet changeSet, String outcome, Database database) {
        List<String> sqlList = new ArrayList<>();
        boolean inverse = ROLLED_BACK.equals(outcome) && changeSet.getRollback().getChanges().isEmpty();
        // The changes are copied so that reversing them never reorders the changeset's own list.
        // Every outcome other than ROLLED_BACK renders the forward changes.
        List<Change> changes = new ArrayList<>(ROLLED_BACK.equals(outcome) && !inverse ? changeSet.getRollback().getChanges() : changeSet.getChanges());
        if (inverse) {
            Collections.reverse(changes);
        }
        try {
            for (Change change : changes) {
                SqlStatement[] statements = inverse ? change.generateRollbackStatements(database) : change.generateStatements(database);
                // Each generated statement gets its end delimiter appended, and the statements are
                // joined with newlines, so two statements give two lines.
                for (Sql sql : SqlGeneratorFactory.getInstance().generateSql(statements, database)) {
                    sqlList.add(sql.toSql() + sql.getEndDelimiter());
                }
            }
        } catch (RollbackImpossibleException e) {
            // the row is written after the rollback ran
            throw new UnexpectedLiquibaseException(e);
        }
        // A changeset that produces no SQL gets a null column.
        return sqlList.isEmpty() ? null : String.join("\n", sqlList);
    }
}
