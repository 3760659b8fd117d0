/*
 * Runs DML statements only to count the rows they would change. The Database dependency's JDBC
 * connection is switched to manual commit, and each matching statement's update count is recorded.
 * Whether the run succeeds or fails, finally rolls everything back and restores the earlier
 * auto-commit setting.
 */
package com.dradedex.liquibase.ext.command;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CommandExecutionException;
import liquibase.util.StringUtil;

/**
 * Forecasts the rows that DML statements would touch: each statement of the SQL that starts with
 * the given prefix is executed in a transaction that is then rolled back. The count of each is
 * the result "rowsAffected_&lt;statement&gt;".
 */
public class ForecastDMLCommandStep extends AbstractCommandStep {

    public static final String[] COMMAND_NAME = {"forecastDml"};

    public static final String ROWS_AFFECTED_PREFIX = "rowsAffected_";

    public static final CommandArgumentDefinition<String> SQL_ARG;
    public static final CommandArgumentDefinition<String> DML_PREFIX_ARG;

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);

        SQL_ARG = builder.argument("sql", String.class).required()
                .description("The SQL whose DML statements are forecast")
                .build();
        DML_PREFIX_ARG = builder.argument("dmlPrefix", String.class).required()
                .description("The lower case start of the statements to forecast, e.g. 'delete from'")
                .build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        return Collections.singletonList(Database.class);
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        commandDefinition.setShortDescription("Forecast the rows affected by DML statements");
    }

    /**
     * Run by the forecast checks through a CommandScope; not listed in the help.
     */
    @Override
    public boolean isInternal() {
        return true;
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        Database database = (Database) commandScope.getDependency(Database.class);
        String sql = commandScope.getArgumentValue(SQL_ARG);
        String dmlPrefix = commandScope.getArgumentValue(DML_PREFIX_ARG);

        // Only a JdbcConnection exposes the java.sql.Connection needed to control the transaction
        // by hand.
        if (!(database.getConnection() instanceof JdbcConnection)) {
            throw new CommandExecutionException("Forecasting DML needs a JDBC connection to the database");
        }
        Connection connection = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
        // The setting is saved before it is changed, so finally can put it back whatever happens.
        boolean autoCommit = connection.getAutoCommit();
        try {
            // Turning auto-commit off is what lets the final rollback undo every statement run
            // here. With auto-commit on, each update would commit as soon as it ran.
            connection.setAutoCommit(false);
            // The SQL is split into single statements with comments stripped, with both flags set
            // to true and no end delimiter given.
            for (String statementText : StringUtil.processMultiLineSQL(sql, true, true, null)) {
                // The statement text is lower-cased and trimmed but the prefix isn't, so a prefix
                // containing capitals matches nothing. For example, 'delete from' matches 'DELETE
                // FROM t', but 'DELETE FROM' matches no statement.
                if (!statementText.toLowerCase().trim().startsWith(dmlPrefix)) {
                    continue;
                }
                try (Statement statement = connection.createStatement()) {
                    // The key holds the full statement text, so identical statements share one
                    // key; the value is executeUpdate's count of affected rows.
                    resultsBuilder.addResult(ROWS_AFFECTED_PREFIX + statementText, statement.executeUpdate(statementText));
                }
            }
        } catch (SQLException e) {
            // SQL errors are rethrown as CommandExecutionException, and the rollback in finally
            // still runs.
            throw new CommandExecutionException(e.getMessage(), e);
        } finally {
            // The rollback comes before auto-commit is restored, because switching auto-commit
            // back on while work is still pending would commit that work.
            connection.rollback();
            connection.setAutoCommit(autoCommit);
        }
    }
}
