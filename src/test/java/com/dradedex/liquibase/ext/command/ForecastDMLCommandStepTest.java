package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;

import org.junit.jupiter.api.Test;

class ForecastDMLCommandStepTest {

    @Test
    void countsTheRowsOfEachDeleteAndRollsThemBack() throws Exception {
        Database database = DatabaseFactory.getInstance().openDatabase("jdbc:postgresql://127.0.0.1:5432/test", "postgres", null, null, Scope.getCurrentScope().getResourceAccessor());
        Connection connection = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
        try (Statement statement = connection.createStatement()) {
            statement.execute("drop table if exists checksrun_forecast");
            statement.execute("create table checksrun_forecast (id int)");
            statement.execute("insert into checksrun_forecast select generate_series(1, 5)");
            if (!connection.getAutoCommit()) {
                connection.commit();
            }

            CommandScope commandScope = new CommandScope(ForecastDMLCommandStep.COMMAND_NAME);
            commandScope.addArgumentValue(ForecastDMLCommandStep.SQL_ARG, "delete from checksrun_forecast where id > 2;\nupdate checksrun_forecast set id = 0;\ndelete from checksrun_forecast where id = 1");
            commandScope.addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, database);
            commandScope.addArgumentValue(ForecastDMLCommandStep.DML_PREFIX_ARG, "delete from");
            Map<String, Object> results = commandScope.execute().getResults();

            assertEquals(3, results.get("rowsAffected_delete from checksrun_forecast where id > 2"));
            // The second delete runs in the same transaction, after the first.
            assertEquals(1, results.get("rowsAffected_delete from checksrun_forecast where id = 1"));
            assertFalse(results.keySet().stream().anyMatch(k -> k.contains("update")));
            try (ResultSet rs = statement.executeQuery("select count(*) from checksrun_forecast")) {
                rs.next();
                assertEquals(5, rs.getInt(1));
            }
            statement.execute("drop table checksrun_forecast");
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } finally {
            database.close();
        }
    }
}
