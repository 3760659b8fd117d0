/*
 * Writes the check-result models as JSON through Liquibase's JSON changelog serializer, changing
 * three things. getComparator orders each object's keys by the sequence its getSerializableFields
 * returns, which is why the abstract bases build LinkedHashSets. getLiquibaseRepresenter tags
 * plain field-holder models as maps. Models whose getSerializedObjectName returns null come out
 * wrapped under a null key. convertToMap lifts list elements out of that wrapper, and serialize
 * cuts the top-level object out of the "null" wrapper in the text.
 */
package com.dradedex.liquibase.ext.checks.output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.serializer.AbstractLiquibaseSerializable;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.serializer.core.json.JsonChangeLogSerializer;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.nodes.Tag;

public class FormattedChecksOutputSerializer extends JsonChangeLogSerializer {

    /**
     * Any AbstractLiquibaseSerializable gets a comparator built from a snapshot list of its field
     * names. Other objects keep the inherited ordering.
     */
    @Override
    protected Comparator<String> getComparator(LiquibaseSerializable object) {

        if (object instanceof AbstractLiquibaseSerializable) {
            final List<String> topLevelAttributes = new ArrayList<String>(object.getSerializableFields());
            return (final String o1, final String o2) -> compareWorker(topLevelAttributes, o1, o2);
        }

        return super.getComparator(object);
    }

    @Override
    protected Map<String, Object> convertToMap(List valueAsList, int index) {
        // The element at index must be a LiquibaseSerializable, or the cast fails. An empty map
        // makes the next() call throw NoSuchElementException.
        Map<String, Object> m = (Map<String, Object>) toMap((LiquibaseSerializable) valueAsList.get(index));
        Map.Entry<String, Object> entry = m.entrySet().iterator().next();
        // Example: {null: {checkName: x, enabled: true}} becomes {checkName: x, enabled: true},
        // keeping the inner order through a LinkedHashMap. Maps with a named first key are
        // returned unchanged.
        if (entry.getKey() == null && entry.getValue() instanceof Map) {
            m = new LinkedHashMap<>();
            Map<String, Map> innerMap = (Map<String, Map>) entry.getValue();
            for (Map.Entry<String, Map> innerEntry : innerMap.entrySet()) {
                m.put(innerEntry.getKey(), innerEntry.getValue());
            }
        }
        return m;
    }

    private int compareWorker(final List<String> attributes,
            final String o1,
            final String o2) {

        // Two listed names compare by index. For a database result, executionDate (0) sorts before
        // target (8).
        if (attributes.contains(o1) && attributes.contains(o2)) {
            final int pos1 = attributes.indexOf(o1);
            final int pos2 = attributes.indexOf(o2);
            if (pos1 > pos2) {
                return 1;
            }
            if (pos1 < pos2) {
                return -1;
            }
            return 0;
        }
        // If either name is missing from the list, plain string order decides, so an unlisted key
        // is placed alphabetically against the listed key it is compared with.
        return o1.compareTo(o2);
    }

    /**
     * Fixed value of -1; nothing else in the class changes it.
     */
    public int getPriority() {
        return -1;
    }

    /**
     * The plain models in the lists (issues, validated changesets, skipped checks) are written as
     * JSON objects, without a class tag.
     */
    @Override
    protected LiquibaseRepresenter getLiquibaseRepresenter(DumperOptions options) {
        LiquibaseRepresenter representer = super.getLiquibaseRepresenter(options);
        // FormattedCheckExecuted and FormattedDatabaseChecksValidated extend the serializable
        // bases and are not in this list.
        for (Class<?> model : Arrays.asList(FormattedChangelogChecksIssue.class, FormattedDatabaseChecksIssue.class,
                FormattedChangesetValidated.class, FormattedUnparseableChangeset.class, FormattedUnlicensedChangeset.class,
                FormattedCheckSkipped.class, FormattedCheckUnrecognized.class, FormattedCheckSkippedBecauseOfScope.class)) {
            representer.addClassTag(model, Tag.MAP);
        }
        return representer;
    }

    /**
     * A model without a serialized name comes out under a "null" key; it is unwrapped here, as
     * convertToMap does for list elements.
     */
    @Override
    public String serialize(LiquibaseSerializable object, boolean pretty) {
        String serialized = super.serialize(object, pretty);
        // Named models need no unwrapping, so the inherited text is returned as it is.
        if (object.getSerializedObjectName() != null) {
            return serialized;
        }
        // The start is the first brace after the "null" key. If that key is absent, indexOf gives
        // -1, the search runs from 0, and the outer brace is found.
        int start = serialized.indexOf('{', serialized.indexOf("\"null\""));
        // The end is the second-to-last closing brace, which closes the object inside the outer
        // one.
        int end = serialized.lastIndexOf('}', serialized.lastIndexOf('}') - 1);
        // Example: {\n  "null": {\n    "a": 1\n  }\n} gives {\n    "a": 1\n  } and then {\n  "a":
        // 1\n}. Removing two spaces after each newline outdents one level, and compact output
        // without newlines is left as is.
        return serialized.substring(start, end + 1).replace("\n  ", "\n");
    }

}
