/*
 * Writes small XML changelogs into a shared temporary directory, parses them, and feeds their
 * changesets as facts to one named check at a time. Each test then compares the changeset ids, or
 * database object names, that the check flags against the expected ones. The rule list and the
 * default settings built from it are loaded once for the class and reused by every test, so
 * evaluate clears a rule's results before each run. entry picks a check's settings entry and can
 * replace its parameters from name/value pairs; evaluate reduces the rule's results to ids with
 * real issues.
 */
package com.dradedex.liquibase.ext.rules.core;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.command.checks.AbstractChecksCommandStep;
import com.dradedex.liquibase.ext.command.checks.LazyDatabaseSnapshot;
import com.dradedex.liquibase.ext.rules.api.FactEnum;
import com.dradedex.liquibase.ext.rules.api.Facts;
import com.dradedex.liquibase.ext.rules.api.Rules;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.core.H2Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.resource.ResourceAccessor;
import liquibase.structure.DatabaseObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The checks, one family at a time, evaluated as the engine does it (facts in, results out), behind the engine's
 * licence check; and the engine itself, which skips every check with the refusing licence.
 */
class ChecksEvaluationTest {

    @TempDir
    static Path dir;
    /**
     * Filled once from listAllRules. Several tests evaluate the same rule objects, so results left
     * on a rule must be cleared before it runs again.
     */
    private static List<AbstractLiquibaseRule> rules;
    /**
     * Default settings generated from the rule list with a null second argument; entry looks up
     * each check's entry here by short name.
     */
    private static CheckSettingsConfig settings;
    /**
     * An H2 database object with no connection set on it, passed as the DATABASE fact in evaluate.
     */
    private static final Database H2 = new H2Database();

    @BeforeAll
    static void loadRules() {
        rules = AbstractChecksCommandStep.listAllRules();
        settings = CheckSettingsConfig.generateDefaultConfigFromRules(rules, null);
    }

    /**
     * Writes the changelog text under the given name and parses it with the parser that
     * ChangeLogParserFactory picks for that file name, so the .xml suffix selects the XML parser.
     */
    private static List<ChangeSet> changeSets(String file, String changelog) throws Exception {
        Files.writeString(dir.resolve(file), changelog);
        ResourceAccessor accessor = new DirectoryResourceAccessor(dir);
        DatabaseChangeLog parsed = ChangeLogParserFactory.getInstance().getParser(file, accessor)
                .parse(file, new ChangeLogParameters(), accessor);
        return parsed.getChangeSets();
    }

    /**
     * Wraps changeset XML in a databaseChangeLog root with the dbchangelog namespace and schema
     * location, so each test supplies only its changesets.
     */
    private static String xml(String changeSets) {
        return "<databaseChangeLog xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-latest.xsd\">"
                + changeSets + "</databaseChangeLog>";
    }

    /**
     * Looks the check up in the shared rule list by its short name; evaluate and the chained test
     * work on the object returned.
     */
    private static AbstractLiquibaseRule rule(String shortName) throws Exception {
        return AbstractChecksCommandStep.findRuleByShortName(rules, shortName);
    }

    private static AbstractConfigurableRule entry(String shortName, Object... parameters) {
        AbstractConfigurableRule entry = settings.getRuleByShortName(shortName);
        // With no pairs, the entry keeps its configured parameters. With pairs, they replace the
        // whole parameter list, and the entry must be a DynamicRule for the cast to succeed.
        if (parameters.length > 0) {
            List<DynamicRuleParameter> values = new ArrayList<>();
            // Steps two at a time: parameters[i] is the enum key and parameters[i + 1] its value,
            // so the count must be even. For example, four arguments give two
            // DynamicRuleParameters.
            for (int i = 0; i < parameters.length; i += 2) {
                values.add(new DynamicRuleParameter((DynamicRuleParameterEnum) parameters[i], parameters[i + 1]));
            }
            ((DynamicRule) entry).setParameters(values);
        }
        return entry;
    }

    /**
     * @return the failure messages per changeset id, for the changesets with an issue (a change the check does not
     * apply to is recorded apart, with a failure reason, and is no issue)
     */
    private static Map<String, List<String>> evaluate(String shortName, AbstractConfigurableRule entry, List<ChangeSet> changeSets) throws Exception {
        AbstractLiquibaseRule rule = rule(shortName);
        // Clearing first matters because rule objects are reused across tests; without it,
        // changesets from an earlier changelog would show up in this result.
        rule.getResults().clear();
        // Only the changesets, the database and the instance settings are supplied; the
        // changeset-scope checks here read their input from these three facts.
        Facts facts = new Facts();
        facts.put(FactEnum.CHANGESETS.toString(), changeSets);
        facts.put(FactEnum.DATABASE.toString(), H2);
        facts.put(FactEnum.INSTANCE_SETTINGS.toString(), entry);
        rule.evaluate(facts);
        Map<String, List<String>> failures = new LinkedHashMap<>();
        rule.getResults().forEach((changeSet, result) -> {
            // For example, a changeset whose execution has isSuccess false and a null reason is
            // kept, while one whose failed execution carries a reason is dropped.
            if (result.getExecutions().stream().anyMatch(e -> !e.isSuccess() && e.getFailureReason() == null)) {
                // Messages are gathered from every execution without a failure reason, successful
                // ones included, in execution order.
                failures.put(changeSet.getId(), result.getExecutions().stream().filter(e -> e.getFailureReason() == null)
                        .flatMap(e -> e.getMessages().stream()).collect(Collectors.toList()));
            }
        });
        // LinkedHashMap keeps the order in which getResults iterates, and the tests compare the
        // keys as ordered lists of ids.
        return failures;
    }

    /**
     * The engine is built from the settings' rule entries and fired with every rule. The test
     * expects nothing to run and each enabled changelog-scope check to be skipped.
     */
    @Test
    void engineSkipsEveryCheckWithoutALicence() throws Exception {
        ChangesetQualityChecksRulesEngine engine = new ChangesetQualityChecksRulesEngine(settings.getRules());
        Facts facts = new Facts();
        facts.put(FactEnum.CHANGESETS.toString(), changeSets("lic.xml", xml(
                "<changeSet id=\"1\" author=\"a\"><sql>GRANT SELECT ON t TO u</sql></changeSet>")));
        engine.fire(new Rules(rules.toArray()), facts);
        assertTrue(engine.getExecutedRules().isEmpty());
        // Counts only the checks that have CHANGELOG scope and are enabled in the default
        // settings, the set the engine is expected to skip.
        long enabledChangelogChecks = rules.stream().filter(r -> r.getScope().contains(ScopeEnum.CHANGELOG))
                .filter(r -> settings.getRuleById(r.getId()).isEnabled()).count();
        // Keeps the test from passing vacuously: with a count of zero, the equality below would
        // also hold.
        assertTrue(enabledChangelogChecks > 10);
        assertEquals(enabledChangelogChecks, engine.getSkippedRules().size());
    }

    @Test
    void sqlMustNotContainChecks() throws Exception {
        // One changeset per case, so each check must flag exactly the ids listed and the rest
        // serve as negatives; 'regrant' holds GRANT SELECT as its second statement, after an
        // UPDATE.
        List<ChangeSet> changeSets = changeSets("sql.xml", xml(
                "<changeSet id=\"grant\" author=\"a\"><sql>GRANT SELECT ON t TO u</sql></changeSet>"
                        + "<changeSet id=\"select\" author=\"a\"><sql>SELECT 1</sql></changeSet>"
                        + "<changeSet id=\"drop\" author=\"a\"><dropTable tableName=\"t\"/></changeSet>"
                        + "<changeSet id=\"dropcol\" author=\"a\"><sql>alter table t drop x</sql></changeSet>"
                        + "<changeSet id=\"dropidx\" author=\"a\"><sql>alter table t drop index i</sql></changeSet>"
                        + "<changeSet id=\"regrant\" author=\"a\"><sql>UPDATE t SET regrant = 1; GRANT SELECT ON t TO u</sql></changeSet>"
                        + "<changeSet id=\"droptbs\" author=\"a\"><sql>DROP TABLESPACE ts</sql></changeSet>"));
        // SqlGrantWarn flags the plain GRANT and the one after an UPDATE in the same sql; 'select'
        // and the drop cases pass.
        assertEquals(List.of("grant", "regrant"), List.copyOf(evaluate("SqlGrantWarn", entry("SqlGrantWarn"), changeSets).keySet()));
        // Only the modeled dropTable change counts; DROP TABLESPACE and alter-table drops in raw
        // sql do not.
        assertEquals(List.of("drop"), List.copyOf(evaluate("ChangeDropTableWarn", entry("ChangeDropTableWarn"), changeSets).keySet()));
        // ChangeDropColumnWarn flags 'alter table t drop x' but neither 'alter table t drop index
        // i' nor DROP TABLESPACE.
        assertEquals(List.of("dropcol"), List.copyOf(evaluate("ChangeDropColumnWarn", entry("ChangeDropColumnWarn"), changeSets).keySet()));
    }

    @Test
    void changesetAttributeChecks() throws Exception {
        // 'bare' has no labels, context, comment or rollback, holds two changes and has a non-UUID
        // id; the second changeset has all of these, so each check below flags only 'bare'.
        List<ChangeSet> changeSets = changeSets("attr.xml", xml(
                "<changeSet id=\"bare\" author=\"bob\"><sql>SELECT 1</sql><sql>SELECT 2</sql></changeSet>"
                        + "<changeSet id=\"6f1c8e5a-2b1a-4d5e-9c1a-1b2c3d4e5f60\" author=\"alice\" labels=\"l1\" context=\"c1\">"
                        + "<comment>why</comment><sql>SELECT 1</sql><rollback>SELECT 2</rollback></changeSet>"));
        for (String check : List.of("ChangesetLabelCheck", "ChangesetContextCheck", "ChangesetCommentCheck",
                "OneChangePerChangeset", "RollbackRequired", "RequireChangesetIDisUUID")) {
            // The check name is the assertion message, so a failure shows which check flagged the
            // wrong set.
            assertEquals(List.of("bare"), List.copyOf(evaluate(check, entry(check), changeSets).keySet()), check);
        }
        // AUTHOR must match 'a.*'; 'alice' matches and 'bob' does not, so only 'bare' fails.
        Map<String, List<String>> failures = evaluate("ChangesetAttributesAndValue",
                entry("ChangesetAttributesAndValue", DynamicRuleParameterEnum.ATTRIBUTE, "AUTHOR",
                        DynamicRuleParameterEnum.SEARCH_STRING, "a.*"), changeSets);
        assertEquals(List.of("bare"), List.copyOf(failures.keySet()));
        // The message embeds the attribute name and the pattern exactly as given in the
        // parameters.
        assertEquals("The attribute 'AUTHOR' does not match the required pattern 'a.*'.", failures.get("bare").get(0));
    }

    @Test
    void anEmptyChangesetPassesOneChangePerChangeset() throws Exception {
        List<ChangeSet> changeSets = changeSets("empty.xml", xml("<changeSet id=\"empty\" author=\"a\"/>"));
        // A changeset with zero changes passes OneChangePerChangeset: evaluate returns an empty
        // map.
        assertEquals(Map.of(), evaluate("OneChangePerChangeset", entry("OneChangePerChangeset"), changeSets));
    }

    @Test
    void patternChecksOnSqlAndGeneratedSql() throws Exception {
        List<ChangeSet> changeSets = changeSets("pattern.xml", xml(
                "<changeSet id=\"ab\" author=\"a\"><sql>UPDATE t SET x = 1 WHERE y = 2</sql></changeSet>"
                        + "<changeSet id=\"a\" author=\"a\"><sql>UPDATE t SET x = 1</sql></changeSet>"
                        + "<changeSet id=\"modeled\" author=\"a\"><createTable tableName=\"secret_t\"><column name=\"id\" type=\"int\"/></createTable></changeSet>"));
        // UPDATE must be followed by WHERE: 'ab' has a WHERE and passes, 'a' has none and fails,
        // and 'modeled' has no UPDATE. The template's <PATTERN_A>, <PATTERN_B> and <CHANGESET>
        // become UPDATE, WHERE and the changeset id.
        Map<String, List<String>> failures = evaluate("PatternANotFollowedByPatternB", entry("PatternANotFollowedByPatternB",
                DynamicRuleParameterEnum.PATTERN_A, "UPDATE", DynamicRuleParameterEnum.PATTERN_B, "WHERE",
                DynamicRuleParameterEnum.CASE_SENSITIVE, true,
                DynamicRuleParameterEnum.MESSAGE, "<PATTERN_A> without <PATTERN_B> in <CHANGESET>",
                DynamicRuleParameterEnum.STRIP_COMMENTS, false), changeSets);
        assertEquals(Map.of("a", List.of("UPDATE without WHERE in a")), failures);

        // The search also covers SQL generated for modeled changes: only the createTable of
        // secret_t matches (?i)secret_, though no raw sql contains that text.
        failures = evaluate("SqlUserDefinedPatternCheck", entry("SqlUserDefinedPatternCheck",
                DynamicRuleParameterEnum.SEARCH_STRING, "(?i)secret_", DynamicRuleParameterEnum.MESSAGE, "found",
                DynamicRuleParameterEnum.STRIP_COMMENTS, false), changeSets);
        assertEquals(List.of("modeled"), List.copyOf(failures.keySet()));
    }

    @Test
    void changeTypePrivilegeAndLabelChecks() throws Exception {
        List<ChangeSet> changeSets = changeSets("types.xml", xml(
                "<changeSet id=\"drop\" author=\"a\" labels=\"x\"><dropTable tableName=\"t\"/></changeSet>"
                        + "<changeSet id=\"delete\" author=\"a\" labels=\"rel1\"><sql>GRANT DELETE ON t TO u</sql></changeSet>"
                        + "<changeSet id=\"select\" author=\"a\" labels=\"rel2\"><sql>GRANT SELECT ON t TO u</sql></changeSet>"
                        + "<changeSet id=\"both\" author=\"a\" labels=\"rel3\"><sql>GRANT SELECT ON a TO x; GRANT DELETE ON b TO y</sql></changeSet>"));
        // With CHANGE_TYPE_LIST dropTable, only the changeset holding a dropTable change is
        // flagged; the others hold sql changes.
        assertEquals(List.of("drop"), List.copyOf(evaluate("DetectChangeType",
                entry("DetectChangeType", DynamicRuleParameterEnum.CHANGE_TYPE_LIST, "dropTable"), changeSets).keySet()));
        // Only the grants naming DELETE are flagged: 'both' counts even though it also grants
        // SELECT, and 'select' passes.
        assertEquals(List.of("delete", "both"), List.copyOf(evaluate("SqlGrantSpecificPrivsWarn",
                entry("SqlGrantSpecificPrivsWarn", DynamicRuleParameterEnum.PRIVILEGE_LIST, "DELETE"), changeSets).keySet()));
        // With STARTS_WITH 'rel', labels rel1, rel2 and rel3 pass and the label 'x' is flagged.
        assertEquals(List.of("drop"), List.copyOf(evaluate("UserDefinedLabelCheck", entry("UserDefinedLabelCheck",
                DynamicRuleParameterEnum.OPERATOR, "STARTS_WITH", DynamicRuleParameterEnum.SEARCH_STRING, "rel"), changeSets).keySet()));
    }

    @Test
    void objectNameAndTableChecks() throws Exception {
        List<ChangeSet> changeSets = changeSets("objects.xml", xml(
                "<changeSet id=\"good\" author=\"a\"><createTable tableName=\"tbl_good\" remarks=\"r\"><column name=\"id\" type=\"int\"><constraints primaryKey=\"true\"/></column></createTable></changeSet>"
                        + "<changeSet id=\"bad\" author=\"a\"><createTable tableName=\"bad\"><column name=\"id\" type=\"int\"/><column name=\"b\" type=\"int\"/></createTable></changeSet>"));
        // ObjectNameMustMatch reports the names that match the pattern ("name matches the supplied pattern")
        Map<String, List<String>> failures = evaluate("ObjectNameMustMatch", entry("ObjectNameMustMatch",
                DynamicRuleParameterEnum.OPERATOR, "STARTS_WITH", DynamicRuleParameterEnum.SEARCH_STRING, "tbl_",
                DynamicRuleParameterEnum.OBJECT_TYPES, "TABLE", DynamicRuleParameterEnum.CASE_SENSITIVE, true), changeSets);
        assertEquals(List.of("good"), List.copyOf(failures.keySet()));
        // startsWith leaves room for any text the message adds after the quoted pattern.
        assertTrue(failures.get("good").get(0).startsWith("Object type TABLE name matches the supplied pattern: starts with \"tbl_\""), failures.toString());
        // With MAX_COLUMNS 1, 'bad' fails with two columns and 'good' passes with one.
        assertEquals(List.of("bad"), List.copyOf(evaluate("TableColumnLimit",
                entry("TableColumnLimit", DynamicRuleParameterEnum.MAX_COLUMNS, 1), changeSets).keySet()));
        // 'good' sets remarks on its table; 'bad' does not.
        assertEquals(List.of("bad"), List.copyOf(evaluate("TableCommentCheck", entry("TableCommentCheck"), changeSets).keySet()));
        // 'good' declares a primary key on id and 'bad' declares none; the exceptions list value
        // 'none' names neither table.
        assertEquals(List.of("bad"), List.copyOf(evaluate("PrimaryKeyOnCreateTable", entry("PrimaryKeyOnCreateTable",
                DynamicRuleParameterEnum.EXCEPTIONS_LIST, "none", DynamicRuleParameterEnum.CASE_SENSITIVE, true), changeSets).keySet()));
    }

    @Test
    void chainedCheckCombinesTheResultsOfItsChecks() throws Exception {
        // SqlGrantWarn flags both changesets, but ChangesetLabelCheck flags only 'both', since
        // 'one' carries a label.
        List<ChangeSet> changeSets = changeSets("chain.xml", xml(
                "<changeSet id=\"both\" author=\"a\"><sql>GRANT SELECT ON t TO u</sql></changeSet>"
                        + "<changeSet id=\"one\" author=\"a\" labels=\"x\"><sql>GRANT SELECT ON t TO u</sql></changeSet>"));
        // Merges both checks' results per changeset into one LiquibaseQualityCheckResult, which
        // the chained check reads as the RULE_RESULTS fact.
        Map<ChangeSet, LiquibaseQualityCheckResult> results = new LinkedHashMap<>();
        for (String check : List.of("SqlGrantWarn", "ChangesetLabelCheck")) {
            AbstractLiquibaseRule rule = rule(check);
            // Called only to fill the rule's results; the returned map is not used.
            evaluate(check, entry(check), changeSets);
            // computeIfAbsent creates an empty result the first time a changeset is seen, and
            // addResults then appends each check's result to it.
            rule.getResults().forEach((changeSet, result) -> results.computeIfAbsent(changeSet, c -> new LiquibaseQualityCheckResult(
                    new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), null, null)).addResults(List.of(result)));
        }
        AbstractLiquibaseRule chain = rule("ChainedChecksTemplate");
        chain.getResults().clear();
        Facts facts = new Facts();
        facts.put(FactEnum.CHANGESETS.toString(), changeSets);
        // The chained check gets the earlier results and the whole settings object, with no
        // database fact.
        facts.put(FactEnum.RULE_RESULTS.toString(), results);
        facts.put(FactEnum.CONFIG_SETTINGS.toString(), settings);
        // The conditional joins the two check names with '&', so a changeset must have been
        // flagged by both.
        facts.put(FactEnum.INSTANCE_SETTINGS.toString(), entry("ChainedChecksTemplate",
                DynamicRuleParameterEnum.LOGIC_CONDITIONAL, "SqlGrantWarn & ChangesetLabelCheck",
                DynamicRuleParameterEnum.MESSAGE, "<logic conditional> met"));
        chain.evaluate(facts);
        // Here a changeset counts as failed when hasRuleSucceeded is false, not by the
        // failure-reason test that evaluate uses.
        List<String> failed = chain.getResults().entrySet().stream().filter(e -> !e.getValue().hasRuleSucceeded())
                .map(e -> e.getKey().getId()).collect(Collectors.toList());
        // Only 'both' meets the '&' condition; 'one' was flagged by SqlGrantWarn alone.
        assertEquals(List.of("both"), failed);
    }

    @Test
    void databaseScopeChecksReadTheSnapshot() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive for as long as the JVM
        // runs, instead of closing it with its last connection.
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:checks_engine_db;DB_CLOSE_DELAY=-1", "sa", "");
        // One table has no index, while the next gets one through its primary key; only the first
        // should be reported.
        connection.createStatement().execute("CREATE TABLE CHECKS_ENGINE_NOIDX (ID INT)");
        connection.createStatement().execute("CREATE TABLE CHECKS_ENGINE_IDX (ID INT PRIMARY KEY)");
        // Liquibase chooses the Database implementation from the live JDBC connection.
        Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
        AbstractLiquibaseRule rule = rule("CheckTablesForIndex");
        Facts facts = new Facts();
        // No changesets are given: the check reads a lazily built snapshot, and
        // SCOPE_CONTAINS_DATABASE marks the run as database scope.
        facts.put(FactEnum.DATABASE_SNAPSHOT.toString(), new LazyDatabaseSnapshot(database));
        facts.put(FactEnum.SCOPE_CONTAINS_DATABASE.toString(), true);
        facts.put(FactEnum.INSTANCE_SETTINGS.toString(), entry("CheckTablesForIndex"));
        rule.evaluate(facts);
        List<String> failed = new ArrayList<>();
        for (Map.Entry<DatabaseObject, LiquibaseRuleResult> e : rule.getDatabaseResults().entrySet()) {
            // objects other than tables are recorded as not applicable, not as issues
            if (e.getValue().getExecutions().stream().anyMatch(i -> !i.isSuccess() && i.getFailureReason() == null)) {
                failed.add(e.getKey().getName());
            }
        }
        // Only CHECKS_ENGINE_NOIDX is an issue; CHECKS_ENGINE_IDX passes through its primary-key
        // index.
        assertEquals(Collections.singletonList("CHECKS_ENGINE_NOIDX"), failed);
        // Also requires that database results were recorded at all.
        assertFalse(rule.getDatabaseResults().isEmpty());
        // Closes the JDBC connection opened above.
        database.close();
    }
}
