/*
 * Writes a diff-generated changelog in one of two ways: as a single list of changesets, or split
 * so that changesets creating selected kinds of database objects go into their own files, which
 * the master changelog reaches through include entries. Each print path first regenerates the
 * changesets and moves foreign-key changesets behind the primary keys they reference. When
 * splitting is requested, each change is matched against a static registry that maps change
 * classes, or @DatabaseChange names, to an object category, a folder and extractors for the object
 * and schema names. A selected changeset gets a path built from schema, folder, object name and
 * original extension. Its relative external file paths are rewritten for the new depth, and it is
 * serialized to that path beside the master changelog. The split setting comes from the current
 * Scope key "DiffToChangeLog.objectsChangelog" as a comma-separated list of category names.
 */
package com.dradedex.liquibase.ext.changelog;

import com.dradedex.liquibase.ext.appdba.synonym.change.CreateSynonymChange;
import com.dradedex.liquibase.ext.appdba.type.CreateCompositeTypeChange;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.AddCheckConstraintChange;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.CreatePackageBodyChange;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.CreatePackageChange;
import com.dradedex.liquibase.ext.storedlogic.function.change.CreateFunctionChange;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.CreateTriggerChange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.change.core.AddColumnChange;
import liquibase.change.core.AddForeignKeyConstraintChange;
import liquibase.change.core.AddPrimaryKeyChange;
import liquibase.change.core.AddUniqueConstraintChange;
import liquibase.change.core.CreateIndexChange;
import liquibase.change.core.CreateProcedureChange;
import liquibase.change.core.CreateSequenceChange;
import liquibase.change.core.CreateTableChange;
import liquibase.change.core.CreateViewChange;
import liquibase.change.core.InsertDataChange;
import liquibase.change.core.SQLFileChange;
import liquibase.changelog.ChangeLogChild;
import liquibase.changelog.ChangeLogInclude;
import liquibase.changelog.ChangeSet;
import liquibase.diff.output.changelog.core.StandardChangelogPrintService;
import liquibase.exception.DatabaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.resource.OpenOptions;
import liquibase.resource.PathResource;
import liquibase.resource.Resource;
import liquibase.serializer.ChangeLogSerializer;

import org.apache.commons.io.FilenameUtils;

public class ProChangelogPrintService extends StandardChangelogPrintService {
    /**
     * Folder names end in a slash so createFileName can append the object name directly, e.g.
     * TABLES plus "orders" gives "tables/orders".
     */
    public static final String TABLES = "tables/";
    public static final String VIEWS = "views/";
    public static final String INSERTS = "inserts/";
    public static final String SEQUENCES = "sequences/";
    public static final String INDEXES = "indexes/";
    public static final String STOREDPROCEDURES = "storedprocedures/";
    public static final String FUNCTIONS = "functions/";
    public static final String TRIGGERS = "triggers/";
    public static final String PACKAGES = "packages/";
    public static final String SYNONYMS = "synonyms/";
    public static final String TYPES = "types/";
    public static final String FOREIGNKEYS = "foreignkeys/";
    public static final String PRIMARYKEYS = "primarykeys/";
    public static final String UNIQUECONSTRAINTS = "uniqueconstraints/";
    public static final String CHECKCONSTRAINTS = "checkconstraints/";
    public static final String COLUMNS = "columns/";
    /**
     * Scope key read for the database short name that is placed before a "sql" extension in
     * generated file names.
     */
    public static final String DATABASE_SHORT_NAME = "databaseShortName";

    /**
     * Describes how a change type maps to objects changelog file naming.
     * Each entry associates a change type (or class hierarchy) with:
     * - the folder name for the output file
     * - a function to extract the object name from the change
     * - a function to extract the schema name (null if none)
     */
    static class ChangeTypeDescriptor {
        /**
         * Category compared with each token of the objectsChangelog setting; several descriptors
         * can share one, as PACKAGE does for package specs and bodies.
         */
        final ObjectsChangelogEnum enumValue;
        final String folderName;
        /**
         * Given the matched change, returns the base file name; the extractors cast, so the change
         * must be the registered class or a subclass of it.
         */
        final Function<Change, String> nameExtractor;
        /**
         * May return null, in which case the generated path has no schema directory.
         */
        final Function<Change, String> schemaExtractor;

        ChangeTypeDescriptor(ObjectsChangelogEnum enumValue, String folderName,
                             Function<Change, String> nameExtractor,
                             Function<Change, String> schemaExtractor) {
            this.enumValue = enumValue;
            this.folderName = folderName;
            this.nameExtractor = nameExtractor;
            this.schemaExtractor = schemaExtractor;
        }
    }

    // --- Registry-based change type mapping ---

    private static final Map<Class<? extends Change>, ChangeTypeDescriptor> CHANGE_TYPE_REGISTRY = new LinkedHashMap<>();
    private static final Map<String, ChangeTypeDescriptor> NAME_BASED_REGISTRY;

    static {
        // --- Class-based lookups ---
        CHANGE_TYPE_REGISTRY.put(CreateTableChange.class, new ChangeTypeDescriptor(
                ObjectsChangelogEnum.TABLE, TABLES,
                c -> ((CreateTableChange) c).getTableName(),
                c -> ((CreateTableChange) c).getSchemaName()));

        CHANGE_TYPE_REGISTRY.put(CreateViewChange.class, new ChangeTypeDescriptor(
                ObjectsChangelogEnum.VIEW, VIEWS,
                c -> ((CreateViewChange) c).getViewName(),
                c -> ((CreateViewChange) c).getSchemaName()));

        // Inserts are filed under the target table's name, so insert changesets for one table with
        // the same schema and extension map to the same path.
        CHANGE_TYPE_REGISTRY.put(InsertDataChange.class, new ChangeTypeDescriptor(
                ObjectsChangelogEnum.DML, INSERTS,
                c -> ((InsertDataChange) c).getTableName(),
                c -> ((InsertDataChange) c).getSchemaName()));

        CHANGE_TYPE_REGISTRY.put(CreateSequenceChange.class, new ChangeTypeDescriptor(
                ObjectsChangelogEnum.SEQUENCE, SEQUENCES,
                c -> ((CreateSequenceChange) c).getSequenceName(),
                c -> ((CreateSequenceChange) c).getSchemaName()));

        CHANGE_TYPE_REGISTRY.put(CreateIndexChange.class, new ChangeTypeDescriptor(
                ObjectsChangelogEnum.INDEX, INDEXES,
                c -> ((CreateIndexChange) c).getIndexName(),
                c -> ((CreateIndexChange) c).getSchemaName()));

        // Procedure changes can also carry an external path, which adjustExternalFilePaths
        // rewrites once the changeset moves into a subfolder.
        CHANGE_TYPE_REGISTRY.put(CreateProcedureChange.class, new ChangeTypeDescriptor(
                ObjectsChangelogEnum.STOREDPROCEDURE, STOREDPROCEDURES,
                c -> ((CreateProcedureChange) c).getProcedureName(),
                c -> ((CreateProcedureChange) c).getSchemaName()));

        CHANGE_TYPE_REGISTRY.put(CreateFunctionChange.class, new ChangeTypeDescriptor(
                ObjectsChangelogEnum.FUNCTION, FUNCTIONS,
                c -> ((CreateFunctionChange) c).getFunctionName(),
                c -> ((CreateFunctionChange) c).getSchemaName()));

        CHANGE_TYPE_REGISTRY.put(CreateTriggerChange.class, new ChangeTypeDescriptor(
                ObjectsChangelogEnum.TRIGGER, TRIGGERS,
                c -> ((CreateTriggerChange) c).getTriggerName(),
                c -> ((CreateTriggerChange) c).getSchemaName()));

        CHANGE_TYPE_REGISTRY.put(CreatePackageChange.class, new ChangeTypeDescriptor(
                ObjectsChangelogEnum.PACKAGE, PACKAGES,
                c -> ((CreatePackageChange) c).getPackageName(),
                c -> ((CreatePackageChange) c).getSchemaName()));

        // The suffix keeps the body apart from the spec of the same name in the shared packages
        // folder: spec "pkg" maps to "packages/pkg", body to "packages/pkg_body".
        CHANGE_TYPE_REGISTRY.put(CreatePackageBodyChange.class, new ChangeTypeDescriptor(
                ObjectsChangelogEnum.PACKAGE, PACKAGES,
                c -> ((CreatePackageBodyChange) c).getPackageBodyName() + "_body",
                c -> ((CreatePackageBodyChange) c).getSchemaName()));

        // Foreign keys are filed under the base table's schema, not the schema of the referenced
        // table.
        CHANGE_TYPE_REGISTRY.put(AddForeignKeyConstraintChange.class, new ChangeTypeDescriptor(
                ObjectsChangelogEnum.FOREIGNKEY, FOREIGNKEYS,
                c -> {
                    AddForeignKeyConstraintChange fkChange = (AddForeignKeyConstraintChange) c;
                    // Use constraintName if provided, otherwise synthesize from base table name,
                    // e.g., "orders_fk.oracle.sql".
                    String name = fkChange.getConstraintName();
                    return name != null ? name : fkChange.getBaseTableName() + "_fk";
                },
                c -> ((AddForeignKeyConstraintChange) c).getBaseTableSchemaName()));

        CHANGE_TYPE_REGISTRY.put(AddPrimaryKeyChange.class, new ChangeTypeDescriptor(
                ObjectsChangelogEnum.PRIMARYKEY, PRIMARYKEYS,
                c -> {
                    AddPrimaryKeyChange pkChange = (AddPrimaryKeyChange) c;
                    // Use constraintName if provided, otherwise synthesize from table name,
                    // e.g., "orders_pk.oracle.sql".
                    String name = pkChange.getConstraintName();
                    return name != null ? name : pkChange.getTableName() + "_pk";
                },
                c -> ((AddPrimaryKeyChange) c).getSchemaName()));

        CHANGE_TYPE_REGISTRY.put(AddUniqueConstraintChange.class, new ChangeTypeDescriptor(
                ObjectsChangelogEnum.UNIQUECONSTRAINT, UNIQUECONSTRAINTS,
                c -> {
                    AddUniqueConstraintChange ucChange = (AddUniqueConstraintChange) c;
                    // Use constraintName if provided, otherwise synthesize from table name,
                    // e.g., "orders_unique.oracle.sql".
                    String name = ucChange.getConstraintName();
                    return name != null ? name : ucChange.getTableName() + "_unique";
                },
                c -> ((AddUniqueConstraintChange) c).getSchemaName()));

        CHANGE_TYPE_REGISTRY.put(AddCheckConstraintChange.class, new ChangeTypeDescriptor(
                ObjectsChangelogEnum.CHECKCONSTRAINT, CHECKCONSTRAINTS,
                c -> {
                    AddCheckConstraintChange ccChange = (AddCheckConstraintChange) c;
                    // Use constraintName if provided, otherwise synthesize from table name,
                    // e.g., "orders_check.oracle.sql".
                    String name = ccChange.getConstraintName();
                    return name != null ? name : ccChange.getTableName() + "_check";
                },
                c -> ((AddCheckConstraintChange) c).getSchemaName()));

        // --- Pro extension types ---
        CHANGE_TYPE_REGISTRY.put(CreateSynonymChange.class, new ChangeTypeDescriptor(
                ObjectsChangelogEnum.SYNONYM, SYNONYMS,
                c -> ((CreateSynonymChange) c).getSynonymName(),
                c -> ((CreateSynonymChange) c).getSynonymSchemaName()));

        CHANGE_TYPE_REGISTRY.put(CreateCompositeTypeChange.class, new ChangeTypeDescriptor(
                ObjectsChangelogEnum.TYPE, TYPES,
                c -> ((CreateCompositeTypeChange) c).getTypeName(),
                c -> ((CreateCompositeTypeChange) c).getSchemaName()));

        // Each AddColumn changeset maps to the path "<table>_<column names>", so separate
        // changesets for one table get separate files.
        CHANGE_TYPE_REGISTRY.put(AddColumnChange.class, new ChangeTypeDescriptor(
                ObjectsChangelogEnum.COLUMN, COLUMNS,
                c -> ((AddColumnChange) c).getTableName() + "_" + ((AddColumnChange) c).getColumns().stream()
                        .map(col -> col.getName()).collect(Collectors.joining("_")),
                c -> ((AddColumnChange) c).getSchemaName()));

        // --- Name-based lookup by @DatabaseChange name ---
        NAME_BASED_REGISTRY = new LinkedHashMap<>();

        ChangeTypeDescriptor psoTable = new ChangeTypeDescriptor(
                ObjectsChangelogEnum.TABLE, TABLES,
                c -> stringFieldValue(c, "tableName"),
                c -> stringFieldValue(c, "schemaName"));
        // Both table change names share one descriptor, so either is filed under tables/ by its
        // "tableName" field.
        NAME_BASED_REGISTRY.put("createStandardTable", psoTable);
        NAME_BASED_REGISTRY.put("createDynamicTable", psoTable);

        NAME_BASED_REGISTRY.put("createMaterializedView", new ChangeTypeDescriptor(
                ObjectsChangelogEnum.VIEW, VIEWS,
                c -> stringFieldValue(c, "viewName"),
                c -> stringFieldValue(c, "schemaName")));

        // Unlike AddColumnChange, this uses one "<table>_columns" base name whatever columns are
        // added, so every such change for a table maps to the same path.
        NAME_BASED_REGISTRY.put("addStandardTableColumn", new ChangeTypeDescriptor(
                ObjectsChangelogEnum.COLUMN, COLUMNS,
                c -> stringFieldValue(c, "tableName") + "_columns",
                c -> stringFieldValue(c, "schemaName")));
    }

    /**
     * Returns the value's toString, or null when the field is unset, so an unset schema simply
     * drops the schema directory from the path.
     */
    private static String stringFieldValue(Change change, String fieldName) {
        Object value = change.getSerializableFieldValue(fieldName);
        return value != null ? value.toString() : null;
    }

    @Override
    public int getPriority() {
        // With a valid Pro license this ranks one above the inherited priority; otherwise it
        // reports -1.
        if (LicenseServiceUtils.isProLicenseValid()) {
            return super.getPriority() + 1;
        }

        return -1;
    }

    @Override
    public void printNew(ChangeLogSerializer changeLogSerializer, Resource file) throws ParserConfigurationException, IOException, DatabaseException {
        // Split output applies when the scope value, defaulting to "None", is anything other than
        // "None" ignoring case; the cast expects a String value.
        if (!((String)Scope.getCurrentScope().get("DiffToChangeLog.objectsChangelog", "None")).equalsIgnoreCase("None")) {
            printNewToSeparateFiles(changeLogSerializer, file);
        } else {
            // Single-file path: all changesets, after reordering, go straight into the master
            // changelog.
            List<ChangeSet> changeSets = reorderForeignKeysAfterPrimaryKeys(diffToChangeLog.generateChangeSets());
            List<ChangeLogChild> changeLogChildren = new ArrayList<>(changeSets);
            printChangeSets(changeLogSerializer, file, changeLogChildren, new OpenOptions());
        }
    }

    @Override
    public void print(Resource file,
                      PrintStream out,
                      ChangeLogSerializer changeLogSerializer) throws ParserConfigurationException, IOException, DatabaseException {
        // Tests only whether the key is present, not its value; with the key set to "none" the
        // else branch runs, but shouldCreateSeparateFileForType then returns false for every
        // change, so every changeset stays inline.
        if (!Scope.getCurrentScope().has("DiffToChangeLog.objectsChangelog")) {
            List<ChangeSet> changeSets = reorderForeignKeysAfterPrimaryKeys(diffToChangeLog.generateChangeSets());
            changeLogSerializer.write(changeSets, out);
            out.flush();
        } else {
            // When no external files directory is configured, a new directory resource named from
            // the current time is used.
            Resource objectsDir = createObjectsDirResource();

            List<ChangeSet> changeSets = reorderForeignKeysAfterPrimaryKeys(diffToChangeLog.generateChangeSets());

            // Separate files are written during this call, before the master content is written to
            // out.
            List<ChangeLogChild> changeLogChildren = createChangeLogChildren(changeLogSerializer, changeSets, file, objectsDir);
            Scope.getCurrentScope().getLog(getClass()).info("changeSets count: " + changeSets.size());
            // Empty only when the diff produced no changesets; then nothing is written to out.
            if (changeLogChildren.isEmpty()) {
                Scope.getCurrentScope().getLog(getClass()).info("No changesets to add to the changelog output.");
            } else {
                changeLogSerializer.write(changeLogChildren, out);
            }
        }
    }

    /**
     * Unlike print, returns before creating an objects directory or writing a master file when the
     * diff yields nothing.
     */
    private void printNewToSeparateFiles(ChangeLogSerializer changeLogSerializer, Resource masterChangeLogResource) throws IOException {
        List<ChangeSet> changeSets = reorderForeignKeysAfterPrimaryKeys(diffToChangeLog.generateChangeSets());
        if (changeSets.isEmpty()) {
            Scope.getCurrentScope().getLog(getClass()).info("No changesets to add to the changelog output.");
            return;
        }

        Resource objectsDir = createObjectsDirResource();

        List<ChangeLogChild> changeLogChildren = createChangeLogChildren(changeLogSerializer, changeSets, masterChangeLogResource, objectsDir);
        // The master changelog gets include entries for split changesets and inline changesets for
        // the rest, in the reordered sequence.
        printChangeSets(changeLogSerializer, masterChangeLogResource, changeLogChildren, new OpenOptions());
    }

    /**
     * Reorders changeSets so that FK constraint changesets that reference tables
     * with AddPrimaryKeyChange are placed after the PK changesets.
     * This ensures that PKs are created before FKs that reference them.
     * FKs that don't reference tables with PKs in the diff maintain their original order.
     */
    List<ChangeSet> reorderForeignKeysAfterPrimaryKeys(List<ChangeSet> changeSets) {
        // Collect all table names that have an AddPrimaryKeyChange
        Set<String> tablesWithAddPk = new HashSet<>();
        // First pass: collect a lower-cased, schema-qualified key for every table that gets a
        // primary key anywhere in the diff.
        for (ChangeSet cs : changeSets) {
            for (Change change : cs.getChanges()) {
                if (change instanceof AddPrimaryKeyChange) {
                    AddPrimaryKeyChange addPk = (AddPrimaryKeyChange) change;
                    tablesWithAddPk.add(buildTableKey(addPk.getSchemaName(), addPk.getTableName()));
                }
            }
        }

        // With no primary keys in the diff, the same list instance is returned untouched.
        if (tablesWithAddPk.isEmpty()) {
            return changeSets;
        }

        // Separate FK changesets that depend on PKs from the rest
        List<ChangeSet> dependentFKs = new ArrayList<>();
        List<ChangeSet> others = new ArrayList<>();
        for (ChangeSet cs : changeSets) {
            // A changeset is dependent if any of its changes is a foreign key whose referenced
            // table is in the set; the whole changeset moves, including any unrelated changes it
            // holds.
            boolean isDependentFk = cs.getChanges().stream().anyMatch(change ->
                change instanceof AddForeignKeyConstraintChange &&
                tablesWithAddPk.contains(buildTableKey(
                    ((AddForeignKeyConstraintChange) change).getReferencedTableSchemaName(),
                    ((AddForeignKeyConstraintChange) change).getReferencedTableName())));
            if (isDependentFk) {
                dependentFKs.add(cs);
            } else {
                others.add(cs);
            }
        }

        if (dependentFKs.isEmpty()) {
            return changeSets;
        }

        // Build reordered list: others first, then dependent FKs
        List<ChangeSet> result = new ArrayList<>(others);
        // Both groups keep their relative order, so [FK orders to customers, PK customers, table
        // items] becomes [PK customers, table items, FK orders to customers].
        result.addAll(dependentFKs);
        return result;
    }

    /**
     * Builds a normalized table key for matching FK references against PK tables.
     * Null or empty schemas are treated as the same (default schema).
     */
    private static String buildTableKey(String schema, String tableName) {
        // ("APP", "Orders") gives "app.orders" and (null, "Orders") gives "orders"; a PK with
        // schema "app" does not match an FK that names the same table with no schema.
        if (schema == null || schema.isEmpty()) {
            return tableName.toLowerCase();
        }
        return (schema + "." + tableName).toLowerCase();
    }

    private static Resource createObjectsDirResource() {
        // A directory configured in the Scope takes precedence over the generated one.
        Resource objectsDir = Scope.getCurrentScope().get("DiffToChangeLog.externalFilesDir", Resource.class);
        if (objectsDir == null) {
            // The fallback name is "objects-" plus the current epoch milliseconds under the
            // working directory, so each call without a configured directory gets a new name.
            objectsDir = new PathResource("objects-" + new Date().getTime(), Paths.get("."));
        }
        return objectsDir;
    }

    private List<ChangeLogChild> createChangeLogChildren(ChangeLogSerializer changeLogSerializer, List<ChangeSet> changeSets, Resource masterChangelogResource, Resource objectsDir) throws IOException {
        List<ChangeLogChild> changeLogChildren = new ArrayList<>();

        for (ChangeSet changeSet : changeSets) {
            // One qualifying change is enough to move the whole changeset, including changes of
            // unselected kinds.
            boolean hasChangesToSeparate = changeSet.getChanges().stream()
                .anyMatch(this::shouldCreateSeparateFileForType);

            if (hasChangesToSeparate) {
                ChangeLogInclude changeLogInclude = new ChangeLogInclude();

                // createFileName also sets the changeset's file path to the returned value.
                String fileName = createFileName(changeSet);
                String separator = "";
                if (!objectsDir.getPath().endsWith("/")) {
                    separator = "/";
                }
                // Only the last segment of the objects directory path is kept; with directory
                // "out/objects" and name "tables/orders.oracle.sql" the include is
                // "objects/tables/orders.oracle.sql".
                String includeFile =
                        new File(objectsDir.getPath()).getName() + separator + fileName;
                changeLogInclude.setFile(includeFile);
                // Resolved relative to the master changelog, matching where the file is written
                // below; a missing file fails the later update instead of being skipped.
                changeLogInclude.setRelativeToChangelogFile(true);
                changeLogInclude.setErrorIfMissing(true);

                changeLogChildren.add(changeLogInclude);

                // Adjust relative paths for external SQL files based on the depth of the include file.
                adjustExternalFilePaths(changeSet, includeFile);

                // Written as a sibling of the master changelog so it lands where the relative
                // include expects it; the path adjustment above runs before serialization, so the
                // file holds the rewritten external paths.
                Resource outputResource = masterChangelogResource.resolveSibling(changeLogInclude.getFile());
                // try-with-resources closes the stream after the single changeset is written; the
                // PrintStream auto-flushes and uses the configured output encoding.
                try (OutputStream stream = outputResource.openOutputStream(new OpenOptions())) {
                    PrintStream out = new PrintStream(stream, true, GlobalConfiguration.OUTPUT_FILE_ENCODING
                            .getCurrentValue());

                    changeLogSerializer.write(Collections.singletonList(changeSet), out);
                }
            } else {
                // Changesets with no selected change stay inline in the master changelog.
                changeLogChildren.add(changeSet);
            }
        }
        return changeLogChildren;
    }

    /**
     * The first change with any descriptor decides the path, even if a later change was the one
     * selected: for [createTable orders, createIndex idx] with setting "INDEX", the file goes
     * under tables/ as orders.
     */
    private String createFileName(ChangeSet changeSet) {
        // Find the first known change type to get name and folder
        Change change = null;
        ChangeTypeDescriptor descriptor = null;
        for (Change c : changeSet.getChanges()) {
            descriptor = findDescriptor(c);
            if (descriptor != null) {
                change = c;
                break;
            }
        }

        // Preserve the file extension from the original changelog path (e.g., "oracle.sql" → "sql", "mssql.xml" → "xml")
        // so the included file is parsed in the correct format.
        String extension = FilenameUtils.getExtension(changeSet.getFilePath());

        // From createChangeLogChildren this cannot trigger, because a changeset is sent here only
        // when one of its changes already has a descriptor.
        if (descriptor == null) {
            throw new IllegalStateException("No registry entry for any change type in changeset: " + changeSet.getId());
        }
        String objectName = descriptor.nameExtractor.apply(change);
        String schemaName = descriptor.schemaExtractor.apply(change);
        // Schema "app", folder "tables/" and name "orders" give "app/tables/orders"; a null schema
        // gives "tables/orders".
        String fileName = (schemaName != null ? schemaName + "/" + descriptor.folderName + objectName :
            descriptor.folderName + objectName);

        // Append extension after a dot so the included file retains its original format.
        // For SQL extensions, include the database short name (e.g., objectName.oracle.sql).
        fileName = fileName + ".";
        // With extension "sql" and short name "oracle" the result is
        // "app/tables/orders.oracle.sql"; with extension "xml" it is "app/tables/orders.xml".
        String databaseShortName = determineDatabaseShortName(extension);

        String pathToChangelog = fileName + databaseShortName + extension;
        // Mutates the changeset, so from here on it carries the new relative path rather than its
        // original one.
        changeSet.setFilePath(pathToChangelog);
        return pathToChangelog;
    }

    /**
     * Only a "sql" extension, in any case, gets a prefix; with no short name in the Scope it gets
     * none, giving "orders.sql".
     */
    private static String determineDatabaseShortName(String extension) {
        String databaseShortName = "";
        if (extension.equalsIgnoreCase("sql")) {
            databaseShortName = Scope.getCurrentScope().get(DATABASE_SHORT_NAME, String.class);
            if (databaseShortName == null) {
                databaseShortName = "";
            } else {
                databaseShortName = databaseShortName + ".";
            }
        }
        return databaseShortName;
    }

    /**
     * Tokens are checked in order and the first decisive one wins: for "TABLE,NONE" a table change
     * returns true, for "NONE,TABLE" it returns false, and ALL selects any change that has a
     * descriptor.
     */
    private boolean shouldCreateSeparateFileForType(Change change) {
        ChangeTypeDescriptor descriptor = findDescriptor(change);
        // Changes found in neither registry are never split out, whatever the setting.
        if (descriptor == null) {
            return false;
        }

        String objectsChangelogEnumString = Scope.getCurrentScope().get("DiffToChangeLog.objectsChangelog", String.class);
        for (String part: objectsChangelogEnumString.split(",")) {
            // Tokens are trimmed and upper-cased, so " table" matches TABLE; a token that names no
            // constant makes valueOf throw IllegalArgumentException.
            ObjectsChangelogEnum objectsChangelogEnum = ObjectsChangelogEnum.valueOf(part.trim().toUpperCase());
            if (objectsChangelogEnum == ObjectsChangelogEnum.NONE) {
                return false;
            }

            if (objectsChangelogEnum == ObjectsChangelogEnum.ALL) {
                return true;
            }

            if (objectsChangelogEnum == descriptor.enumValue) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adjusts relative paths for external SQL files in procedure and SQL file changes based on
     * the depth of the include file path, so the path resolves correctly from the
     * included changelog's directory.
     *
     * <p>For example, if includeFilePath is "objects/storedprocedures/proc.oracle.sql",
     * paths need to be two directories up: "TEST_PROC.sql" becomes "../../TEST_PROC.sql".</p>
     *
     * @param changeSet The changeset to adjust
     * @param includeFilePath The path of the include file relative to the master changelog
     */
    private static void adjustExternalFilePaths(ChangeSet changeSet, String includeFilePath) {
        // With a schema directory, "objects/app/storedprocedures/proc.oracle.sql" has four name
        // elements, giving depth 3 and the prefix "../../../".
        int depth = Paths.get(includeFilePath).getNameCount() - 1; // -1 for filename
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            prefix.append("../");
        }
        String relativePrefix = prefix.toString();

        for (Change change : changeSet.getChanges()) {
            if (change instanceof CreateProcedureChange) {
                CreateProcedureChange procChange = (CreateProcedureChange) change;
                // Only paths marked relative to the changelog file are rewritten;
                // Boolean.TRUE.equals treats a null flag as false. Changes are edited in place, so
                // each call adds the prefix again.
                if (procChange.getPath() != null && Boolean.TRUE.equals(procChange.isRelativeToChangelogFile())) {
                    procChange.setPath(relativePrefix + procChange.getPath());
                }
            } else if (change instanceof SQLFileChange) {
                SQLFileChange sqlFileChange = (SQLFileChange) change;
                if (sqlFileChange.getPath() != null && Boolean.TRUE.equals(sqlFileChange.isRelativeToChangelogFile())) {
                    sqlFileChange.setPath(relativePrefix + sqlFileChange.getPath());
                }
            }
        }
    }

    /**
     * Finds the descriptor for the given change by checking:
     * 1. Walking up the class hierarchy for a class-based lookup
     * 2. Name-based lookup by the @DatabaseChange name
     */
    static ChangeTypeDescriptor findDescriptor(Change change) {
        // Walk up the class hierarchy for class-based lookup
        Class<?> changeClass = change.getClass();
        // Walking superclasses lets a subclass of a registered change use its parent's descriptor;
        // the loop stops at the first class outside the Change hierarchy, such as Object.
        while (changeClass != null && Change.class.isAssignableFrom(changeClass)) {
            ChangeTypeDescriptor descriptor = CHANGE_TYPE_REGISTRY.get(changeClass);
            if (descriptor != null) {
                return descriptor;
            }
            changeClass = changeClass.getSuperclass();
        }

        // Name-based fallback by @DatabaseChange name
        DatabaseChange annotation = change.getClass().getAnnotation(DatabaseChange.class);
        // Reads the annotation of the concrete class and returns null when its name is not
        // registered.
        if (annotation != null) {
            return NAME_BASED_REGISTRY.get(annotation.name());
        }

        return null;
    }
}
