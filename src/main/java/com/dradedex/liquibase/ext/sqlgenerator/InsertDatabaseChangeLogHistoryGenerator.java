/*
 * Builds the SQL that records one Liquibase operation in the change-log history table. It can
 * first add a create-table statement when the history service reports the table missing, then
 * builds a history entry from the change set, outcome and command scope, and maps its fields into
 * one InsertStatement. Both statements are rendered together by the generator factory under legacy
 * object quoting. The statement's didCreateTable flag is the shared state: it is set once a create
 * statement has been emitted, so an executor that only logs SQL does not print the CREATE again.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryEntry;
import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryService;
import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryServiceFactory;
import com.dradedex.liquibase.ext.statement.CreateDatabaseChangeLogHistoryTableStatement;
import com.dradedex.liquibase.ext.statement.InsertDatabaseChangeLogHistoryStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.database.TempObjectQuotingStrategy;
import liquibase.database.core.DatabaseUtils;
import liquibase.exception.LiquibaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.InsertStatement;

import org.apache.commons.lang3.StringUtils;

public class InsertDatabaseChangeLogHistoryGenerator extends AbstractSqlGenerator<InsertDatabaseChangeLogHistoryStatement> {

  /**
   * No checks are made here, so every statement is accepted with an empty error set.
   */
  @Override
  public ValidationErrors validate(InsertDatabaseChangeLogHistoryStatement statement, Database database, SqlGeneratorChain<InsertDatabaseChangeLogHistoryStatement> sqlGeneratorChain) {
    return new ValidationErrors();
  }

  @Override
  public Sql[] generateSql(InsertDatabaseChangeLogHistoryStatement statement, Database database, SqlGeneratorChain<InsertDatabaseChangeLogHistoryStatement> sqlGeneratorChain) {
    // Order matters: any create-table statement goes in before the insert, so the table exists by
    // the time the row is written.
    List<SqlStatement> statements = new ArrayList<>();

    // When only logging SQL, skip creating the table again once this statement has created it.
    if (shouldCreateTable(statement)) {
      // Returns an empty list when the table already exists, otherwise a single create statement.
      List<SqlStatement> createHistoryTableStatement = createHistoryTableIfNotExists(database, statement.isLoggingExecutor());
      if (createHistoryTableStatement != null && !createHistoryTableStatement.isEmpty()) {
        statements.addAll(createHistoryTableStatement);
        // The flag is only set when a create statement was actually emitted; for a logging
        // executor, later calls then skip the existence check entirely.
        statement.getDidCreateTable().set(true);
      }
    }

    // The service is looked up through the scope's factory singleton for this specific database,
    // the same way the table-creation helper looks it up.
    DatabaseChangeLogHistoryServiceFactory factory = Scope.getCurrentScope().getSingleton(DatabaseChangeLogHistoryServiceFactory.class);
    DatabaseChangeLogHistoryService service = factory.getService(database);

    DatabaseChangeLogHistoryEntry entry = service.buildEntry(statement.getChangeSet(), statement.getOutcome(), statement.getCommandScope(), database);

    // The target table name comes from configuration and uses the database's Liquibase catalog and
    // schema, which must match the table the create step targets.
    InsertStatement insertStatement = new InsertStatement(database.getLiquibaseCatalogName(), database.getLiquibaseSchemaName(), DatabaseChangelogHistoryConfiguration.getTableName(database)).addColumnValue(DatabaseChangeLogHistoryColumns.ID.getColumnName(), entry.getId())
        .addColumnValue(DatabaseChangeLogHistoryColumns.AUTHOR.getColumnName(), entry.getAuthor())
        .addColumnValue(DatabaseChangeLogHistoryColumns.FILENAME.getColumnName(), entry.getFilename())
        .addColumnValue(DatabaseChangeLogHistoryColumns.COMMAND.getColumnName(), entry.getCommand())
        .addColumnValue(DatabaseChangeLogHistoryColumns.INTERNAL_COMMAND.getColumnName(), entry.getInternalCommand())
        .addColumnValue(DatabaseChangeLogHistoryColumns.ARGUMENTS.getColumnName(), entry.getArguments())
        .addColumnValue(DatabaseChangeLogHistoryColumns.OUTCOME.getColumnName(), entry.getOutcome())
        .addColumnValue(DatabaseChangeLogHistoryColumns.START.getColumnName(), entry.getStart())
        .addColumnValue(DatabaseChangeLogHistoryColumns.END.getColumnName(), entry.getEnd())
        .addColumnValue(DatabaseChangeLogHistoryColumns.CONTEXTS.getColumnName(), entry.getContexts())
        .addColumnValue(DatabaseChangeLogHistoryColumns.LABELS.getColumnName(), entry.getLabels())
        .addColumnValue(DatabaseChangeLogHistoryColumns.MD5SUM.getColumnName(), entry.getMd5Sum())
        .addColumnValue(DatabaseChangeLogHistoryColumns.DESCRIPTION.getColumnName(), entry.getDescription())
        .addColumnValue(DatabaseChangeLogHistoryColumns.COMMENTS.getColumnName(), entry.getComments())
        .addColumnValue(DatabaseChangeLogHistoryColumns.DEPLOYMENT_ID.getColumnName(), entry.getDeploymentId())
        .addColumnValue(DatabaseChangeLogHistoryColumns.EXECUTEDSQL.getColumnName(), getExecutedSql(entry))
        .addColumnValue(DatabaseChangeLogHistoryColumns.LIQUIBASEVERSION.getColumnName(), entry.getLiquibaseVersion())
        .addColumnValue(DatabaseChangeLogHistoryColumns.HOSTNAME.getColumnName(), entry.getHostname())
        .addColumnValue(DatabaseChangeLogHistoryColumns.SYSTEMUSER.getColumnName(), entry.getSystemUser())
        .addColumnValue(DatabaseChangeLogHistoryColumns.INTERFACE.getColumnName(), entry.getIinterface())
        .addColumnValue(DatabaseChangeLogHistoryColumns.EXTENSIONS.getColumnName(), entry.getExtensions());
    // When there is no tag, the TAG column is left out of the column list rather than inserted as
    // an explicit null.
    if (entry.getTag() != null) {
      insertStatement.addColumnValue(DatabaseChangeLogHistoryColumns.TAG.getColumnName(), entry.getTag());
    }

    statements.add(insertStatement);

    // The try-with-resources handle restores the previous quoting strategy after generation, even
    // if generation throws.
    try (final TempObjectQuotingStrategy tempQuotingHandle = database.temporarilySetObjectQuotingStrategy(ObjectQuotingStrategy.LEGACY)) {
      return SqlGeneratorFactory.getInstance()
          .generateSql(statements.toArray(SqlStatement.EMPTY_SQL_STATEMENT), database);
    }
  }

  /**
   * Overridable hook for the value stored in the executed-SQL column; by default it passes the
   * entry's value through unchanged.
   */
  protected Object getExecutedSql(DatabaseChangeLogHistoryEntry entry) {
    return entry.getExecutedSql();
  }

  /**
   * True unless a logging executor has already created the table. Example: a logging executor with
   * the flag false gives true; with the flag true it gives false; a non-logging executor always
   * gives true and re-checks existence.
   */
  private boolean shouldCreateTable(InsertDatabaseChangeLogHistoryStatement statement) {
    return !statement.isLoggingExecutor() || !statement.getDidCreateTable().get();
  }

  private List<SqlStatement> createHistoryTableIfNotExists(Database database, boolean isLoggingExecutor) {
    try {
      DatabaseChangeLogHistoryServiceFactory factory = Scope.getCurrentScope().getSingleton(DatabaseChangeLogHistoryServiceFactory.class);
      DatabaseChangeLogHistoryService service = factory.getService(database);
      boolean historyTableExists = service.historyTableExists(database);

      // An existing table yields the empty list at the end, and the caller then leaves the flag
      // untouched.
      if (!historyTableExists) {
        final CreateDatabaseChangeLogHistoryTableStatement createTableStatement = new CreateDatabaseChangeLogHistoryTableStatement();
        String tableName = DatabaseChangelogHistoryConfiguration.getTableName(database);
        String catalog = database.getLiquibaseCatalogName();
        String schema = database.getLiquibaseSchemaName();

        // The log line and the user-facing notice are only sent when statements really run, not
        // when SQL is only being logged.
        if (!isLoggingExecutor) {
          Scope.getCurrentScope().getLog(getClass()).info("Creating database history table with name: " +  database.escapeTableName(catalog, schema, tableName));
          String catalogAndSchema = DatabaseUtils.buildCatalogAndSchemaString(catalog, schema);
          // When catalog and schema are both empty, the location part of the message is dropped.
          String inMessage = StringUtils.isEmpty(catalogAndSchema) ? "" : " in '" + catalogAndSchema + "'";
          Scope.getCurrentScope().getUI().sendMessage("INFO: A new table '" + tableName + "' was created" + inMessage + " to track database changing Liquibase operations. The Pro property 'liquibase.dbclhistory.enabled=true' was configured on the CLI, or as Environment Variable or defaults file property, etc. To pause collecting history, set to 'false'. Learn more at " + "https://docs.ralvizo.com/DATABASECHANGELOGHISTORY");
        }
        return Collections.singletonList(createTableStatement);
      }
    } catch (LiquibaseException e) {
      // The checked exception from the existence check is rethrown unchecked, because generateSql
      // cannot declare it.
      throw new UnexpectedLiquibaseException(e);
    }

    return Collections.emptyList();
  }

}
