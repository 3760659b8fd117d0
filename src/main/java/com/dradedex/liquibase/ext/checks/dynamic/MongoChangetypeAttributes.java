/*
 * Describes, for each MongoDB change type, which attributes a changetype-attributes rule can check
 * and how to read them from a change. getSecondaryParameters maps every MongoChangeType to
 * parameter/getter pairs, and some pairs also carry a comparator that compares JSON-like values by
 * their structure rather than their text. getChangeTypeParameter and getChangeTypeParameterValue
 * name and decode the rule parameter that picks which list applies. The remaining overrides give
 * the check's identity: short name, priority, extension and the modeled changeset formats.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.ChangeType;
import com.dradedex.liquibase.ext.checks.config.DbmsEnum;
import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.MongoChangeType;
import com.dradedex.liquibase.ext.checks.config.cli.EnumGetter;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.rules.api.Extension;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;
import com.ralvizo.ext.change.MongoshFileChange;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;

import liquibase.Scope;
import liquibase.ext.mongodb.change.CreateCollectionChange;
import liquibase.ext.mongodb.change.CreateIndexChange;
import liquibase.ext.mongodb.change.DropIndexChange;
import liquibase.ext.mongodb.change.InsertManyChange;
import liquibase.ext.mongodb.change.InsertOneChange;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import static com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum.COLLECTION_NAME;
import static com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum.DBMS;
import static com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum.DOCUMENT;
import static com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum.DOCUMENTS;
import static com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum.KEYS;
import static com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum.MONGO_CHANGE_TYPE;
import static com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum.OPTIONS;
import static com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum.PATH;
import static com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum.RELATIVE_TO_CHANGELOG;
import static com.dradedex.liquibase.ext.rules.api.Extension.MONGO;

public class MongoChangetypeAttributes extends AbstractChangetypeAttributesCheck<MongoChangeType> {

    /**
     * {@inheritDoc}
     */
    @Override
    Map<MongoChangeType, List<RuleParameterWithGetter>> getSecondaryParameters() {
        // A new map is built on every call. Each getter casts its argument to the change class for
        // its key without checking, so a change of any other class throws ClassCastException.
        Map<MongoChangeType, List<RuleParameterWithGetter>> secondaryParameters = new HashMap<>();
        // Document and options are compared with JsonEqualityCheck, so the same JSON written with
        // different spacing or key order still counts as equal; the collection name is not.
        secondaryParameters.put(MongoChangeType.INSERT_ONE, Arrays.asList(
                new RuleParameterWithGetter(new RuleParameter(COLLECTION_NAME), io -> ((InsertOneChange) io).getCollectionName(), true),
                new RuleParameterWithGetter(new RuleParameter(DOCUMENT), io -> ((InsertOneChange) io).getDocument(), false, new JsonEqualityCheck()),
                new RuleParameterWithGetter(new RuleParameter(OPTIONS, null, null, null, true), io -> ((InsertOneChange) io).getOptions(), false, new JsonEqualityCheck())
        ));
        // Same shape as INSERT_ONE, but reads the DOCUMENTS list instead of a single DOCUMENT.
        secondaryParameters.put(MongoChangeType.INSERT_MANY, Arrays.asList(
                new RuleParameterWithGetter(new RuleParameter(COLLECTION_NAME), im -> ((InsertManyChange) im).getCollectionName(), true),
                new RuleParameterWithGetter(new RuleParameter(DOCUMENTS), im -> ((InsertManyChange) im).getDocuments(), false, new JsonEqualityCheck()),
                new RuleParameterWithGetter(new RuleParameter(OPTIONS, null, null, null, true), im -> ((InsertManyChange) im).getOptions(), false, new JsonEqualityCheck())
        ));
        secondaryParameters.put(MongoChangeType.CREATE_COLLECTION, Arrays.asList(
                new RuleParameterWithGetter(new RuleParameter(COLLECTION_NAME), ccc -> ((CreateCollectionChange) ccc).getCollectionName(), true),
                new RuleParameterWithGetter(new RuleParameter(OPTIONS, null, null, null, true), ccc -> ((CreateCollectionChange) ccc).getOptions(), false, new JsonEqualityCheck())
        ));
        secondaryParameters.put(MongoChangeType.CREATE_INDEX, Arrays.asList(
                new RuleParameterWithGetter(new RuleParameter(COLLECTION_NAME), cic -> ((CreateIndexChange) cic).getCollectionName(), true),
                new RuleParameterWithGetter(new RuleParameter(KEYS), cic -> ((CreateIndexChange) cic).getKeys(), false, new JsonEqualityCheck()),
                new RuleParameterWithGetter(new RuleParameter(OPTIONS, null, null, null, true), cic -> ((CreateIndexChange) cic).getOptions(), false, new JsonEqualityCheck())
        ));
        // Unlike CREATE_INDEX, no OPTIONS entry is listed here, so only the collection name and
        // keys can be checked for a dropped index.
        secondaryParameters.put(MongoChangeType.DROP_INDEX, Arrays.asList(
                new RuleParameterWithGetter(new RuleParameter(COLLECTION_NAME), dic -> ((DropIndexChange) dic).getCollectionName(), true),
                new RuleParameterWithGetter(new RuleParameter(KEYS), dic -> ((DropIndexChange) dic).getKeys(), false, new JsonEqualityCheck())
        ));
        // These mongosh-file entries use the constructors without a comparator or boolean flag;
        // the DBMS parameter is built with DbmsEnum.MONGODB.
        secondaryParameters.put(MongoChangeType.MONGO_FILE, Arrays.asList(
                new RuleParameterWithGetter(new RuleParameter(DBMS, null, null, DbmsEnum.MONGODB, false), m -> {
                    // Normalises the change's dbms text so that spelling and case do not matter:
                    // "MongoDB" and "mongodb" both become DbmsEnum.MONGODB.toString().
                    String dbms = (((MongoshFileChange) m).getDbms());
                    if (dbms == null) {
                        // A missing dbms becomes the empty string, so comparisons never see null.
                        return "";
                    }
                    try {
                        return EnumGetter.getEnumIgnoreCase(dbms, DbmsEnum.class).toString();
                    } catch (Exception e) {
                        // A name that matches no DbmsEnum constant is returned unchanged rather
                        // than failing the check.
                        return dbms;
                    }
                }),
                new RuleParameterWithGetter(new RuleParameter(PATH), mf -> ((MongoshFileChange) mf).getPath()),
                new RuleParameterWithGetter(new RuleParameter(RELATIVE_TO_CHANGELOG), mf -> ((MongoshFileChange) mf).getRelativeToChangelogFile())
        ));
        return secondaryParameters;
    }

    @Override
    protected DynamicRuleParameterEnum getChangeTypeParameter() {
        return MONGO_CHANGE_TYPE;
    }

    @Override
    protected ChangeType getChangeTypeParameterValue(DynamicRule dynamicRule) {
        // Reads the rule's change-type parameter as a MongoChangeType, and that value selects a
        // key of the map above.
        return dynamicRule.getEnumParameterValue(getChangeTypeParameter(), MongoChangeType.class);
    }

    @Override
    protected String getDatabaseDisplayName() {
        return "Mongo";
    }

    @Override
    public String getShortName() {
        return "MongoChangetypeAttributes";
    }

    @Override
    public int getPriority() {
        return 910;
    }

    @Override
    public Extension getExtension() {
        return MONGO;
    }

    @Override
    public List<String> getSupportedChangesetFormats() {
        return AbstractLiquibaseRule.SupportedChangesetFormats.MODELED;
    }

    /**
     * Compares two values by loading their String.valueOf forms as YAML, which also parses
     * ordinary JSON, and then comparing the resulting maps and lists. Map equality ignores key
     * order, so {"a":1,"b":2} equals {b: 2, a: 1}, while list order still matters.
     */
    private static class JsonEqualityCheck implements BiPredicate<Object, Object> {
        /**
         * SafeConstructor limits loading to standard YAML types, so the input cannot create
         * arbitrary Java classes.
         */
        private final static Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));

        @Override
        public boolean test(Object o1, Object o2) {
            try {
                // A null argument becomes the text "null", which YAML loads as null, so two nulls
                // compare equal.
                Object obj1 = yaml.load(String.valueOf(o1));
                Object obj2 = yaml.load(String.valueOf(o2));
                return Objects.equals(obj1, obj2);
            } catch (Exception e) {
                Scope.getCurrentScope().getLog(JsonEqualityCheck.class).warning("Failed to determine JSON equivalence during policy checks execution", e);
                return Objects.equals(o1, o2);
            }
        }
    }
}
