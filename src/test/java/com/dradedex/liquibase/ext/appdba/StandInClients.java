package com.dradedex.liquibase.ext.appdba;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import liquibase.change.Change;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.OfflineConnection;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.statement.core.RawSqlStatement;
import liquibase.statement.core.RuntimeStatement;

/**
 * Test support for the native-tool changes: an offline database, a change read from a test
 * changelog, and a run the way the executor runs it, with the stand-in clients of stubs/bin.
 */
public final class StandInClients {

    public static final String BIN = new File("stubs/bin").getAbsolutePath();

    private StandInClients() {
    }

    public static Database offline(String url) throws Exception {
        ResourceAccessor resourceAccessor = new ClassLoaderResourceAccessor();
        return DatabaseFactory.getInstance().openDatabase(url, null, null, null, resourceAccessor);
    }

    /**
     * An offline database whose connection reports the given user and JDBC URL, as a
     * connection to that server would.
     */
    public static Database offline(String url, String user, String jdbcUrl) throws Exception {
        OfflineConnection connection = new OfflineConnection(url, new ClassLoaderResourceAccessor()) {
            @Override
            public String getURL() {
                return jdbcUrl;
            }
        };
        connection.setConnectionUserName(user);
        return DatabaseFactory.getInstance().findCorrectDatabaseImplementation(connection);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Change> T change(String changeLogFile, String id, Database database) throws Exception {
        ResourceAccessor resourceAccessor = new ClassLoaderResourceAccessor();
        DatabaseChangeLog changeLog = ChangeLogParserFactory.getInstance().getParser(changeLogFile, resourceAccessor)
                .parse(changeLogFile, new ChangeLogParameters(database), resourceAccessor);
        return (T) changeLog.getChangeSet(changeLogFile, "appdba", id).getChanges().get(0);
    }

    /**
     * As the executor runs the change: its statement starts the client when it is generated.
     */
    public static void run(Change change, Database database) {
        for (SqlStatement statement : change.generateStatements(database)) {
            ((RuntimeStatement) statement).generate(database);
        }
    }

    /**
     * Stands for the JDBC connection of a server that isn't here: records the SQL the change
     * sends and answers every query with the rows given.
     */
    public static class RecordingExecutor extends JdbcExecutor {
        public final List<String> sql = new ArrayList<>();
        public final List<List<Object>> parameters = new ArrayList<>();
        public List<Object> rows = new ArrayList<>();
        public List<Map<String, ?>> maps = new ArrayList<>();

        @Override
        public void execute(SqlStatement statement) {
            sql.add(((RawSqlStatement) statement).getSql());
        }

        @Override
        @SuppressWarnings("rawtypes")
        public List queryForList(SqlStatement statement, Class elementType) {
            sql.add(((RawSqlStatement) statement).getSql());
            return rows;
        }

        @Override
        public List<Map<String, ?>> queryForList(SqlStatement statement) {
            if (statement instanceof RawSqlStatement) {
                sql.add(((RawSqlStatement) statement).getSql());
            } else {
                sql.add(((RawParameterizedSqlStatement) statement).getSql());
                parameters.add(((RawParameterizedSqlStatement) statement).getParameters());
            }
            return maps;
        }
    }
}
