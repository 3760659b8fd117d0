/*
 * Parses a changelog of four liquibase-mongodb change sets from a temporary folder and sets up the
 * MongoChangetypeAttributes dynamic rule with change type, collection and document parameters. It
 * evaluates the rule on the parsed change sets through a Facts object and gathers the failed
 * executions by change set id. Only the change set that inserts a different document into the
 * named collection should fail. The same document with its keys in another order, the insert into
 * another collection and the index creation must not appear among the failures.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.command.checks.AbstractChecksCommandStep;
import com.dradedex.liquibase.ext.rules.api.FactEnum;
import com.dradedex.liquibase.ext.rules.api.Facts;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.DirectoryResourceAccessor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The MongoDB change type attributes check on a parsed changelog of liquibase-mongodb changes, evaluated as the
 * engine does it, behind the engine's licence check (which refuses it).
 */
class MongoChangetypeAttributesTest {

    /**
     * Folder that holds the changelog written below, and the root the resource accessor reads
     * from.
     */
    @TempDir
    Path dir;

    @Test
    void insertOneWithAnotherDocumentInTheNamedCollectionFails() throws Exception {
        // good inserts the required document with its keys in another order, bad inserts a
        // document without role, other targets mongo_other, and index runs createIndex on
        // mongo_users.
        Files.writeString(dir.resolve("mongo.xml"), "<databaseChangeLog xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\""
                + " xmlns:mongodb=\"http://www.liquibase.org/xml/ns/mongodb\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-latest.xsd"
                + " http://www.liquibase.org/xml/ns/mongodb http://www.liquibase.org/xml/ns/mongodb/liquibase-mongodb-latest.xsd\">"
                + "<changeSet id=\"good\" author=\"a\"><mongodb:insertOne collectionName=\"mongo_users\">"
                + "<mongodb:document>{\"name\": \"a\", \"role\": \"r\"}</mongodb:document></mongodb:insertOne></changeSet>"
                + "<changeSet id=\"bad\" author=\"a\"><mongodb:insertOne collectionName=\"mongo_users\">"
                + "<mongodb:document>{\"name\": \"b\"}</mongodb:document></mongodb:insertOne></changeSet>"
                + "<changeSet id=\"other\" author=\"a\"><mongodb:insertOne collectionName=\"mongo_other\">"
                + "<mongodb:document>{\"x\": 1}</mongodb:document></mongodb:insertOne></changeSet>"
                + "<changeSet id=\"index\" author=\"a\"><mongodb:createIndex collectionName=\"mongo_users\">"
                + "<mongodb:keys>{\"name\": 1}</mongodb:keys></mongodb:createIndex></changeSet>"
                + "</databaseChangeLog>");
        // The accessor resolves names against the temporary folder, so mongo.xml is the file just
        // written, and the parser is chosen from that file name.
        DirectoryResourceAccessor accessor = new DirectoryResourceAccessor(dir);
        List<ChangeSet> changeSets = ChangeLogParserFactory.getInstance().getParser("mongo.xml", accessor)
                .parse("mongo.xml", new ChangeLogParameters(), accessor).getChangeSets();

        List<AbstractLiquibaseRule> rules = AbstractChecksCommandStep.listAllRules();
        AbstractLiquibaseRule rule = AbstractChecksCommandStep.findRuleByShortName(rules, "MongoChangetypeAttributes");
        // The licence check refuses the rule, so the test calls evaluate directly instead of going
        // through the checks command.
        assertFalse(rule.getMinimumAllowableLicense().isValid());
        // A default config built from all the rules provides this rule's settings entry as a
        // DynamicRule, which then receives the parameters a user would write.
        DynamicRule entry = (DynamicRule) CheckSettingsConfig.generateDefaultConfigFromRules(rules, null).getRuleByShortName("MongoChangetypeAttributes");
        // as the settings file holds them; the document in another key order is the same document
        entry.setParameters(List.of(new DynamicRuleParameter(DynamicRuleParameterEnum.MONGO_CHANGE_TYPE, "INSERT_ONE"),
                new DynamicRuleParameter(DynamicRuleParameterEnum.COLLECTION_NAME, "mongo_users"),
                new DynamicRuleParameter(DynamicRuleParameterEnum.DOCUMENT, "{role: r, name: a}")));
        // The rule reads the change sets and its settings entry from these two facts, keyed by the
        // FactEnum names.
        Facts facts = new Facts();
        facts.put(FactEnum.CHANGESETS.toString(), changeSets);
        facts.put(FactEnum.INSTANCE_SETTINGS.toString(), entry);
        // evaluate records a result for each change set it looked at, read back through
        // getResults.
        rule.evaluate(facts);

        Map<String, Object> failures = new LinkedHashMap<>();
        // Only failed executions are kept, keyed by change set id; a later failure of the same
        // change set would replace an earlier one's messages.
        rule.getResults().forEach((changeSet, result) -> result.getExecutions().stream().filter(e -> !e.isSuccess())
                .forEach(e -> failures.put(changeSet.getId(), e.getMessages())));
        // There is exactly one failure, for bad, and its message quotes the configured document
        // text rather than the document parsed from the changelog.
        assertEquals(Map.of("bad", List.of("The Mongo changetype 'insertOne' attribute 'DOCUMENT' does not match the required pattern: '{role: r, name: a}'")), failures);
    }
}
