/*
 * Builds one text report of unified SQL diffs for the objects listed in a drift report. Each of
 * the two snapshots is compared against an empty database, so every object it holds shows up as
 * missing. Each missing object is then turned into Liquibase changes, serialized as SQL and
 * pretty-printed, and stored in a map keyed by ReportObject. For every missing, unexpected and
 * changed report entry, the statements from both maps are looked up, falling back to the
 * statements of the entry's containing objects. They are split into lines and compared with
 * java-diff-utils, and the distinct diffs are joined with newlines.
 */
package com.dradedex.liquibase.ext.reports.drift;

import com.dradedex.liquibase.ext.appdba.synonym.Synonym;
import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackage;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackageBody;
import com.dradedex.liquibase.ext.storedlogic.function.Function;
import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changeset.ChangeSetService;
import liquibase.changeset.ChangeSetServiceFactory;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorFactory;
import liquibase.exception.DatabaseException;
import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.patch.Patch;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import liquibase.serializer.core.formattedsql.FormattedSqlChangeLogSerializer;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.ForeignKeyConstraint;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.StoredProcedure;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;
import liquibase.structure.core.View;
import liquibase.util.StringUtil;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Generates a unified diff in SQL format.
 */
public class UnifiedDiffUtil {

    /**
     * Return a unified sql diff string from the missing, unexpected, and changed value lists of a Diff Result.
     */
    public static String generateUnifiedSqlDiff(TextDriftReport textDriftReport) throws DatabaseException {
        final List<ReportObjectContainer> missingValues = textDriftReport.getMissing();
        final List<ReportObjectContainer> unexpectedValues = textDriftReport.getUnexpected();
        final List<ReportObjectContainer> changedValues = textDriftReport.getChanged();
        final DiffResult diffResult = textDriftReport.getDiffResult();
        // The comparison snapshot is the "target" side of each diff and the reference snapshot is
        // labelled "source" in the diff header.
        final DatabaseSnapshot targetSnapshot = diffResult.getComparisonSnapshot();
        final DatabaseSnapshot referenceSnapshot = diffResult.getReferenceSnapshot();
        // Each call runs a full diff against an empty database and generates SQL for every object
        // in the snapshot, so the cost grows with the snapshot's size rather than with the number
        // of report entries.
        Map<ReportObject, String> targetCreateStatements = buildObjectSql(targetSnapshot);
        Map<ReportObject, String> referenceCreateStatements = buildObjectSql(referenceSnapshot);
        final SqlDiff sqlDiff = new SqlDiff(targetCreateStatements, referenceCreateStatements);
        // Insertion order is kept and identical diff texts are dropped, e.g. when several child
        // entries fall back to the same parent statements and yield the same diff.
        final Set<String> unified = new LinkedHashSet<>();
        // Missing and unexpected entries are handled the same way; which side the object exists on
        // shows up only as added or removed lines in the diff.
        missingValues.forEach(reportObjectContainer -> reportObjectContainer.getResults().forEach(reportObject -> {
            Optional<String> maybeDiff = generateUnifiedDiff(sqlDiff, reportObject);
            maybeDiff.ifPresent(unified::add);
        }));
        unexpectedValues.forEach(reportObjectContainer -> reportObjectContainer.getResults().forEach((ReportObject reportObject) -> {
            Optional<String> maybeDiff = generateUnifiedDiff(sqlDiff, reportObject);
            maybeDiff.ifPresent(unified::add);
        }));
        changedValues.forEach(reportObjectContainer -> reportObjectContainer.getResults().forEach((ReportObject reportObject) -> {
            String modifiedResult = reportObject.getObjectString();
            // An object string such as "orders:id" is cut to "orders" before the lookup, while a
            // string without a colon is used unchanged.
            if (modifiedResult != null && modifiedResult.contains(":")) {
                modifiedResult = modifiedResult.split(":")[0];
            }
            //we want to generate diffs for Missing Parent so we'll build ReportObject's from it's children's strings e.g., parent:child
            ReportObject newResults = new ReportObject(reportObject.getType(), modifiedResult, reportObject.getDatabaseObject(), reportObject.getParentObjects());
            // The rebuilt entry keeps the original type, database object and parents, so only the
            // string part of the key changes.
            Optional<String> maybeDiff = generateUnifiedDiff(sqlDiff, newResults);
            maybeDiff.ifPresent(unified::add);
        }));
        return StringUtil.join(unified, "\n");
    }

    /**
     * Generate unified diffs for an object.
     */
    @SuppressWarnings({ "java:S3776" })
    private static Optional<String> generateUnifiedDiff(SqlDiff sqlDiff, ReportObject reportObject) {
        // A key absent from either map gives an empty string, which later means "object does not
        // exist on this side".
        String targetCreate = sqlDiff.getTargetCreateStatements().getOrDefault(reportObject, "");
        String referenceCreate = sqlDiff.getReferenceCreateStatements().getOrDefault(reportObject, "");
        // The fallback is taken only when no direct statement was found; it yields the
        // concatenated statements of whichever parents have one, or an empty string if the entry
        // has no parents.
        targetCreate = targetCreate.isEmpty() ? getParentSql(sqlDiff.getTargetCreateStatements(), reportObject).orElse("") : targetCreate;
        referenceCreate = referenceCreate.isEmpty() ? getParentSql(sqlDiff.getReferenceCreateStatements(), reportObject).orElse("") : referenceCreate;
        // A non-base object with parents is labelled in the header by its first containing object;
        // if that array is empty, the object itself is used.
        final ReportObject namingReportObject = !isBaseComparableObjectType(reportObject.getDatabaseObject()) && reportObject.getParentObjects() != null
                ? buildReportObject(Arrays.stream(reportObject.getParentObjects()).findFirst().orElse(reportObject.getDatabaseObject()))
                : reportObject;
        // When neither side has any SQL, the entry contributes nothing to the report.
        if (targetCreate.isEmpty() && referenceCreate.isEmpty()) {
            return Optional.empty();
        } else {
            // An absent side becomes an empty list rather than "".split("\n"), which would give
            // one blank line and add a spurious line to the comparison.
            final List<String> targetLines = !targetCreate.isEmpty() ? Arrays.asList(targetCreate.split("\n")) : new ArrayList<>();
            final List<String> referenceLines = !referenceCreate.isEmpty() ? Arrays.asList(referenceCreate.split("\n")) : new ArrayList<>();

            // The patch turns target lines into reference lines, so text only in the reference
            // snapshot appears as added lines and text only in the target as removed lines.
            Patch<String> diff = DiffUtils.diff(targetLines, referenceLines);

            // Each hunk carries up to 20 unchanged lines of context on either side, and the
            // revised-file header names the object, e.g. "source | Changes on: table: orders".
            List<String> unifiedDiffLines = UnifiedDiffUtils.generateUnifiedDiff("target", String.format("source | %s: %s: %s", "Changes on", namingReportObject.getType(), namingReportObject.getObjectString()), targetLines, diff, 20);
            return Optional.of(StringUtil.join(unifiedDiffLines, "\n"));
        }
    }

    /**
     * Get Create Statement for containing parent objects.
     */
    private static Optional<String> getParentSql(Map<ReportObject, String> createStatements, ReportObject reportObject) {
        // A null parent array yields an empty Optional; otherwise parents without a statement are
        // skipped and the rest are appended in array order, each followed by a newline.
        if (reportObject.getParentObjects() != null) {
            final StringBuilder builder = new StringBuilder();
            for (DatabaseObject parentObject : reportObject.getParentObjects()) {
                final ReportObject parentReportObject = buildReportObject(parentObject);
                String statement = createStatements.get(parentReportObject);
                if (statement != null) {
                    builder.append(statement);
                    builder.append("\n");
                }
            }
            return Optional.of(builder.toString());
        }
        return Optional.empty();
    }

    /**
     * Build the statement to create an object.
     */
    @SuppressWarnings({"unchecked"})
    private static ChangeSet buildChangeSets(DatabaseObject databaseObject, DatabaseChangeLog databaseChangeLog, DiffResult emptyDbDiffResults) {
        final ChangeSetService service = ChangeSetServiceFactory.getInstance().createChangeSetService();
        // The id "temp-id" and author "generated" produce the changeset header text that
        // buildFormattedSql later strips, so these strings must stay in step with it.
        final ChangeSet changeSet = service.createChangeSet(
                "temp-id",
                "generated",
                false,
                false,
                String.format("out.%s.sql", emptyDbDiffResults.getReferenceSnapshot().getDatabase().getShortName()),
                null,
                null,
                databaseChangeLog
        );
        final ChangeGeneratorFactory factory = ChangeGeneratorFactory.getInstance();
        final DiffOutputControl diffOutputControl = new DiffOutputControl(false, true, true, null);
        Map<String, Object> scopeValues = new HashMap<>();
        // The inline-SQL flag is set only inside the child scope, so it affects just this
        // fixMissing call and not the caller's configuration.
        scopeValues.put(LiquibaseProConfiguration.INLINE_SQL_KEY.getKey(), true);
        Change[] changes;
        try {
            changes = Scope.child(scopeValues, (Scope.ScopedRunnerWithReturn<Change[]>) () -> factory.fixMissing(databaseObject,
                    diffOutputControl,
                    emptyDbDiffResults.getReferenceSnapshot().getDatabase(),
                    emptyDbDiffResults.getComparisonSnapshot().getDatabase())
            );
        } catch (Exception exception) {
            // Any failure while generating changes is swallowed. The changeset is then returned
            // without changes, so one unsupported object does not abort the whole report.
            changes = null;
        }
        if (changes != null) {
            for (Change change : changes) {
                changeSet.addChange(change);
            }
        }
        return changeSet;
    }

    /**
     * Build and return a diff object by comparing the passed database snapshot against an empty one. Any object used in the return list
     * by calling getMissingObjects() of the DiffResults can be converted into a change and then to a create statement.
     */
    private static DiffResult getDiffResultsAgainstEmptyDb(DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        // When the snapshot carries no schema comparisons of its own, the default catalog and
        // schema (both null) are compared.
        CompareControl.SchemaComparison[] schemaComparisons = {new CompareControl.SchemaComparison(new CatalogAndSchema(null, null), new CatalogAndSchema(null, null))};
        if (databaseSnapshot.getSchemaComparisons() != null && databaseSnapshot.getSchemaComparisons().length > 0) {
            schemaComparisons = databaseSnapshot.getSchemaComparisons();
        }
        return DiffGeneratorFactory.getInstance().compare(
                databaseSnapshot,
                null,
                new CompareControl(schemaComparisons, databaseSnapshot.getSnapshotControl().getTypesToInclude())
        );
    }

    /**
     * Map a database object to its create statement generated by using an empty db diff result.
     */
    private static Map<ReportObject, String> buildObjectSql(DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        final DiffResult diffResult = getDiffResultsAgainstEmptyDb(databaseSnapshot);
        final Map<ReportObject, String> sqlMap = new HashMap<>();
        final FormattedSqlChangeLogSerializer serializer = new FormattedSqlChangeLogSerializer();
        for (DatabaseObject databaseObject : diffResult.getMissingObjects()) {
            boolean notBaseComparableObject = !isBaseComparableObjectType(databaseObject);
            // A non-base object with containing objects is not given its own statement; its
            // parents' statements are recorded instead.
            if (databaseObject.getContainingObjects() != null && notBaseComparableObject) {
                for (DatabaseObject parentObject : databaseObject.getContainingObjects()) {
                    // Columns, indexes, unique constraints and foreign keys are skipped as parents
                    // because getTableSql already writes them out with their table.
                    if (isObjectTypeGeneratedWithTable(parentObject)) {
                        continue;
                    }
                    final String sql = parentObject instanceof Table ? getTableSql((Table) parentObject, diffResult, serializer) : buildFormattedSql(parentObject, diffResult, serializer);
                    // A base-type parent is stored under its own key, e.g. a table stored with its
                    // full table SQL. Otherwise the child's key holds the parent's SQL, and a
                    // later parent overwrites an earlier one under the same key.
                    sqlMap.put(isBaseComparableObjectType(parentObject)
                            ? buildReportObject(parentObject)
                            : buildReportObject(databaseObject), sql);
                }
            } else if (databaseObject instanceof Table) {
                sqlMap.put(buildReportObject(databaseObject), getTableSql((Table) databaseObject, diffResult, serializer));
            } else {
                final String sql = buildFormattedSql(databaseObject, diffResult, serializer);
                sqlMap.put(buildReportObject(databaseObject), sql);
            }
        }
        return sqlMap;
    }

    /**
     * Not all objects are considered when looking a changelog or create statement.
     */
    private static boolean isBaseComparableObjectType(DatabaseObject databaseObject) {
        // Only these types get their own create statement and diff header; every other type is
        // reached through its containing objects.
        return
                databaseObject instanceof Table
                        || databaseObject instanceof View
                        || databaseObject instanceof Function
                        || databaseObject instanceof StoredProcedure
                        || databaseObject instanceof Trigger
                        || databaseObject instanceof DatabasePackage
                        || databaseObject instanceof DatabasePackageBody
                        || databaseObject instanceof Synonym;
    }

    /**
     * Generated with table when exported as create statement.
     */
    private static boolean isObjectTypeGeneratedWithTable(DatabaseObject databaseObject) {
        return databaseObject instanceof Column
                || databaseObject instanceof Index
                || databaseObject instanceof UniqueConstraint
                || databaseObject instanceof ForeignKeyConstraint
                || databaseObject instanceof ForeignKey;
    }

    /**
     * Build a create statement for a table and its additional generated attributes(indexes, fks, and constraints).
     */
    private static String getTableSql(Table table, DiffResult diffResult, FormattedSqlChangeLogSerializer serializer) {
        final String tableSql = buildFormattedSql(table, diffResult, serializer);
        // With no primary key the name is the empty string, so ordinary named indexes are all
        // kept.
        final String primaryKeyName = table.getPrimaryKey() != null ? table.getPrimaryKey().getName() : "";
        final List<String> tableAttributesSqlList = new ArrayList<>();
        for (Index index : table.getIndexes()) {
            // For example, a primary key "pk_orders" with indexes "pk_orders" and "idx_date" emits
            // only idx_date.
            if (!primaryKeyName.equals(index.getName())) { // primary key indexes are generated with the parent table so we should ignore them.
                tableAttributesSqlList.add(buildFormattedSql(index, diffResult, serializer));
            }
        }
        for (ForeignKey foreignKey : table.getOutgoingForeignKeys()) {
            tableAttributesSqlList.add(buildFormattedSql(foreignKey, diffResult, serializer));
        }
        if (!table.getUniqueConstraints().isEmpty()) {
            // The leading newline puts a blank line before the warning, which is added once per
            // table and only when at least one unique constraint exists.
            String warningComment = "\n--WARNING: Unique constraints may conflict with unique indexes. Please examine the sql before execution.";
            tableAttributesSqlList.add(warningComment);
            for (UniqueConstraint uniqueConstraint : table.getUniqueConstraints()) {
                tableAttributesSqlList.add(buildFormattedSql(uniqueConstraint, diffResult, serializer));
            }
        }
        // The table statement comes first, followed by its indexes, outgoing foreign keys and then
        // unique constraints, each on its own lines.
        return String.format("%s\n%s", tableSql, StringUtil.join(tableAttributesSqlList, "\n"));
    }

    private static ReportObject buildReportObject(DatabaseObject databaseObject) {
        // This key is built the same way for snapshot objects and for parents looked up later, so
        // map hits depend on these four values lining up with the report entries.
        return new ReportObject(databaseObject.getObjectTypeName(), databaseObject.toString(), databaseObject, databaseObject.getContainingObjects());
    }

    /**
     * Build and format create statement.
     */
    private static String buildFormattedSql(DatabaseObject databaseObject, DiffResult diffResult, FormattedSqlChangeLogSerializer serializer) {
        // A fresh, empty changelog is used for each object, so generated changesets never
        // accumulate across calls.
        String sql = serializer.serialize(buildChangeSets(databaseObject, new DatabaseChangeLog(), diffResult), true);
        // remove changelog metadata comments from each statement.
        sql = sql.replace("-- changeset generated:temp-id splitStatements:false\n", "");
        // Both header forms are removed, with and without the splitStatements attribute, so
        // identical metadata lines never show up as diff context.
        sql = sql.replace("-- changeset generated:temp-id\n", "");
        // Both snapshots' statements are laid out by the same formatter before being split into
        // lines, so the line diff follows the formatter's layout consistently.
        return SqlFormatter.format(sql);
    }

    /**
     * Target and source create statements for missing, unexpected, and changed report objects from an altered database.
     */
    @Getter
    @AllArgsConstructor
    public static class SqlDiff {
        /**
         * Create statements built from the comparison snapshot, keyed the same way as the
         * reference map.
         */
        private Map<ReportObject, String> targetCreateStatements;
        private Map<ReportObject, String> referenceCreateStatements;
    }
}
