/*
 * Turns a Liquibase DiffResult into three lists of type-grouped rows (missing, unexpected and
 * changed) for a drift report. All three lists are filled once in the constructor and exposed
 * through getters. Compared object types are walked alphabetically by simple class name, and the
 * Schema type is skipped when the comparison database has no schemas. Each type's objects become
 * ReportObject rows, and types that yield no rows are left out.
 */
package com.dradedex.liquibase.ext.reports.drift;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import liquibase.diff.DiffResult;
import liquibase.diff.Difference;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.DatabaseObjectCollectionComparator;
import liquibase.diff.output.report.DiffToReport;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

import lombok.Getter;

public class TextDriftReport extends DiffToReport {

    /**
     * Passed to the DiffResult lookups so that each type's object set comes back in this
     * comparator's order. Schema header rows depend on that order.
     */
    private final DatabaseObjectCollectionComparator comparator = new DatabaseObjectCollectionComparator();
    @Getter
    private final List<ReportObjectContainer> missing = new ArrayList<>();
    @Getter
    private final List<ReportObjectContainer> unexpected = new ArrayList<>();
    @Getter
    private final List<ReportObjectContainer> changed = new ArrayList<>();

    /**
     * The diff must already be complete here, because every list is computed now and never
     * refreshed.
     */
    public TextDriftReport(DiffResult diffResult) {
        super(diffResult,null);
        missing.addAll(setupMissingValues());
        unexpected.addAll(setupUnexpectedValues());
        changed.addAll(setupChangedValues());
    }

    public DiffResult getDiffResult() {
        return diffResult;
    }

    private TreeSet<Class<? extends DatabaseObject>> setupComparedTypes() {
        // The ordering uses only getSimpleName, so two compared classes with the same simple name
        // count as equal and only one of them is kept.
        TreeSet<Class<? extends DatabaseObject>> types = new TreeSet<>(Comparator.comparing(Class::getSimpleName));
        types.addAll(diffResult.getCompareControl().getComparedTypes());

        return types;
    }

    private List<ReportObjectContainer> setupMissingValues() {
        // A diff with no missing objects skips the per-type walk and yields an empty list.
        if(diffResult.getMissingObjects().isEmpty()) {
            return new ArrayList<>();
        }
        TreeSet<Class<? extends DatabaseObject>> types = setupComparedTypes();
        List<ReportObjectContainer> reportValues = new ArrayList<>();
        for (Class<? extends DatabaseObject> type : types) {
            // Skipped when the comparison database does not support schemas, so no Schema group
            // appears for such databases.
            if (type.equals(Schema.class) && !diffResult.getComparisonSnapshot().getDatabase().supportsSchemas()) {
                continue;
            }
            ReportObjectContainer reportValue = new ReportObjectContainer(getTypeName(type), populateDatabaseObjectReportValue(diffResult.getMissingObjects(type, comparator)));
            // Types that produce no rows, including types whose objects were all filtered out, add
            // no empty group.
            if (!reportValue.getResults().isEmpty()) {
                reportValues.add(reportValue);
            }
        }
        return reportValues;
    }

    /**
     * This is the same per-type walk as for missing objects, applied to the diff's unexpected
     * objects.
     */
    private List<ReportObjectContainer> setupUnexpectedValues() {
        if(diffResult.getUnexpectedObjects().isEmpty()) {
            return new ArrayList<>();
        }
        TreeSet<Class<? extends DatabaseObject>> types = setupComparedTypes();
        List<ReportObjectContainer> reportValues = new ArrayList<>();
        for (Class<? extends DatabaseObject> type : types) {
            if (type.equals(Schema.class) && !diffResult.getComparisonSnapshot().getDatabase().supportsSchemas()) {
                continue;
            }
            ReportObjectContainer reportValue = new ReportObjectContainer(getTypeName(type), populateDatabaseObjectReportValue(diffResult.getUnexpectedObjects(type, comparator)));
            if (!reportValue.getResults().isEmpty()) {
                reportValues.add(reportValue);
            }
        }
        return reportValues;
    }

    private List<ReportObjectContainer> setupChangedValues() {
        if(diffResult.getChangedObjects().isEmpty()) {
            return new ArrayList<>();
        }
        TreeSet<Class<? extends DatabaseObject>> types = setupComparedTypes();
        List<ReportObjectContainer> reportValues = new ArrayList<>();
        for (Class<? extends DatabaseObject> type : types) {
            if (type.equals(Schema.class) && !diffResult.getComparisonSnapshot().getDatabase().supportsSchemas()) {
                continue;
            }
            // getChangedObjects returns a map, so the Map overload below builds one row per
            // recorded difference.
            ReportObjectContainer reportValue = new ReportObjectContainer(getTypeName(type), populateDatabaseObjectReportValue(diffResult.getChangedObjects(type, comparator)));
            if (!reportValue.getResults().isEmpty()) {
                reportValues.add(reportValue);
            }
        }
        return reportValues;
    }


    /**
     * Objects excluded by the reference snapshot's control are dropped. When schemas are included,
     * a "Schema: name" row is inserted whenever the schema differs from the previous object's. For
     * example, objects in schemas A, A, B give Schema: A, obj1, obj2, Schema: B, obj3. Only
     * consecutive repeats are merged, so the order A, B, A would emit three headers.
     */
    private List<ReportObject> populateDatabaseObjectReportValue(Set<? extends DatabaseObject> objects){

    List<ReportObject> values = new ArrayList<>();
    Schema lastSchema = null;
    if(objects.isEmpty()) {
        return values;
    }
        for(DatabaseObject object : objects) {
            if (!diffResult.getReferenceSnapshot().getSnapshotControl().shouldInclude(object)) {
                continue;
            }
            if ( getIncludeSchema() && object.getSchema() != null &&
            (lastSchema == null || !lastSchema.equals(object.getSchema()))) {
                lastSchema = object.getSchema();
                String schemaName = object.getSchema().getName();
                // A schema with no name falls back to its catalog name before formatting.
                if (schemaName == null) {
                    schemaName = object.getSchema().getCatalogName();
                }
                schemaName = includeSchemaComparison(schemaName);
                values.add(new ReportObject(object.getObjectTypeName(),String.format("Schema: %s", schemaName),
                        object, object.getContainingObjects()));
            }
            values.add(new ReportObject(object.getObjectTypeName(), object.toString(),
                    object,object.getContainingObjects()));
        }
        return values;
    }

    /**
     * Emits one row per Difference, rendered as "object: difference". An object with two
     * differences therefore gives two rows, and entries that have no differences give none.
     */
    private List<ReportObject> populateDatabaseObjectReportValue(Map<? extends DatabaseObject, ObjectDifferences> objects){
        List<ReportObject> values = new ArrayList<>();
        if(objects.isEmpty()) {
            return values;
        }
        for(Map.Entry<? extends DatabaseObject, ObjectDifferences> object : objects.entrySet()) {
            if(object.getValue().hasDifferences()) {
                for(Difference difference : object.getValue().getDifferences()) {
                    String type = object.getKey().getObjectTypeName();
                    values.add(new ReportObject(type, String.format("%s: %s", object.getKey(), difference.toString()),
                            object.getKey(), object.getKey().getContainingObjects()));
                }
            }
        }
        return values;
    }

    /**
     * Strips every "(s)" from the inherited type name, turning a name like "Column(s)" into
     * "Column".
     */
    public String getSimpleTypeName(Class<? extends DatabaseObject> type) {
        return super.getTypeName(type).replace("(s)","");
    }
}
