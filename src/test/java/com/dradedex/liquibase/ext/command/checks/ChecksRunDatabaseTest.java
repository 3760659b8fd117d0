package com.dradedex.liquibase.ext.command.checks;

import static com.dradedex.liquibase.ext.command.checks.ChecksRunTestSupport.configure;
import static com.dradedex.liquibase.ext.command.checks.ChecksRunTestSupport.evaluate;
import static com.dradedex.liquibase.ext.command.checks.ChecksRunTestSupport.resultsBuilder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.checks.output.FormattedDatabaseChecksResultModel;
import com.dradedex.liquibase.ext.reports.checks.ChecksRunReportParameters;
import com.dradedex.liquibase.ext.rules.api.FactEnum;
import com.dradedex.liquibase.ext.rules.api.SeverityEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.ResourceAccessor;
import liquibase.structure.DatabaseObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The checks that read a database, against the PostgreSQL of this machine, in a schema of their own.
 */
class ChecksRunDatabaseTest {

    private Database database;

    @BeforeEach
    void createSchema() throws Exception {
        database = DatabaseFactory.getInstance().openDatabase("jdbc:postgresql://127.0.0.1:5432/test", "postgres", null, null, Scope.getCurrentScope().getResourceAccessor());
        execute("drop schema if exists checksrun cascade",
                "create schema checksrun",
                "create table checksrun.checksrun_orders (id int)",
                "insert into checksrun.checksrun_orders select generate_series(1, 5)",
                "create table checksrun.checksrun_commented (id int)",
                "comment on table checksrun.checksrun_commented is 'has one'");
        database.setDefaultSchemaName("checksrun");
    }

    @AfterEach
    void dropSchema() throws Exception {
        execute("drop schema if exists checksrun cascade");
        database.close();
    }

    @Test
    void databaseScopeReportsTheObjectsOfTheSnapshot() throws Exception {
        LazyDatabaseSnapshot lazyDatabaseSnapshot = new LazyDatabaseSnapshot(database);
        EngineResults<DatabaseObject> results = evaluate(Collections.singletonList(configure("TableCommentCheck", SeverityEnum.CRITICAL)), facts -> {
            facts.put(FactEnum.DATABASE_SNAPSHOT.toString(), lazyDatabaseSnapshot);
            facts.put(FactEnum.SCOPE_CONTAINS_DATABASE.toString(), true);
            facts.put(FactEnum.DATABASE.toString(), database);
        }, AbstractLiquibaseRule::getDatabaseResults);
        List<AbstractLiquibaseRule> rules = AbstractChecksCommandStep.listAllRules();
        CheckSettingsConfig config = CheckSettingsConfig.generateDefaultConfigFromRules(rules, null);

        ByteArrayOutputStream console = new ByteArrayOutputStream();
        SeverityEnum maxSeverity = ChecksRunConsoleOutputHelper.outputChecksResults(resultsBuilder(new CommandScope(ChecksRunCommandStep.COMMAND_NAME), console),
                null, results, lazyDatabaseSnapshot, "jdbc:postgresql://127.0.0.1:5432/test", true, rules, true,
                new LinkedHashSet<>(Collections.singletonList(ChecksOutput.all)), null, new ChecksRunReportParameters(), new ArrayList<>(), config);
        String text = console.toString();
        assertTrue(text.contains("DATABASE CHECKS"), text);
        assertTrue(text.contains("Object Name:        checksrun_orders"), text);
        assertTrue(!text.contains("Object Name:        checksrun_commented"), text);
        assertTrue(text.contains("Database objects Validated:"), text);
        assertTrue(text.contains("checksrun.checksrun_commented"), text);
        assertEquals(SeverityEnum.CRITICAL, maxSeverity);

        FormattedDatabaseChecksResultModel json = ChecksRunJsonOutputHelper.createDatabaseJsonOutput(results, "jdbc:postgresql://127.0.0.1:5432/test",
                lazyDatabaseSnapshot, false, "cli", config, null);
        assertEquals("jdbcurl", json.targetType);
        assertEquals(3, json.returnCode);
        assertEquals(1, json.issues.size());
        assertEquals("checksrun_orders", json.issues.get(0).databaseObjectName);
    }

    @Test
    void forecastCheckReportsTheRowsAPendingDeleteWouldTouch() throws Exception {
        ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
        DatabaseChangeLog changeLog = ChangeLogParserFactory.getInstance().getParser("checks-run/forecast.xml", resourceAccessor)
                .parse("checks-run/forecast.xml", new ChangeLogParameters(), resourceAccessor);
        DynamicRule maxRows = (DynamicRule) configure("MaxAffectedRowsAllowedDelete", SeverityEnum.MAJOR);
        List<DynamicRuleParameter> parameters = new ArrayList<>(maxRows.getParameters());
        parameters.set(0, new DynamicRuleParameter(DynamicRuleParameterEnum.MAX_ROWS, 2));
        maxRows.setParameters(parameters);
        List<AbstractConfigurableRule> configured = Collections.singletonList(maxRows);

        EngineResults<ChangeSet> results = Scope.child(Collections.singletonMap("pendingChangeSets", changeLog.getChangeSets()), () ->
                evaluate(configured, facts -> {
                    facts.put(FactEnum.CHANGESETS.toString(), changeLog.getChangeSets());
                    facts.put(FactEnum.DATABASE.toString(), database);
                }, AbstractLiquibaseRule::getResults));

        List<String> messages = results.getResults().values().stream()
                .flatMap(r -> r.getRuleResults().stream())
                .filter(r -> !r.hasRuleSucceeded())
                .flatMap(r -> r.getExecutions().stream())
                .flatMap(i -> i.getMessages().stream())
                .collect(Collectors.toList());
        // Only the delete is counted: the update of the same changeset is left to its own check.
        assertEquals(1, messages.size(), messages.toString());
        assertTrue(messages.get(0).startsWith("'4' rows will be affected, which is more than the allowed '2' rows."), messages.get(0));
        // The delete and the update were rolled back.
        try (Statement statement = connection().createStatement(); java.sql.ResultSet rs = statement.executeQuery("select count(*) from checksrun.checksrun_orders")) {
            rs.next();
            assertEquals(5, rs.getInt(1));
        }
    }

    private Connection connection() {
        return ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
    }

    private void execute(String... sqls) throws Exception {
        try (Statement statement = connection().createStatement()) {
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
        if (!connection().getAutoCommit()) {
            connection().commit();
        }
    }
}
