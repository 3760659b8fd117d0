/*
 * Turns a Liquibase diff result into a FormattedDiffModel and, when the format argument is JSON,
 * streams that model as JSON to the command's output stream. run reads the diff result stored
 * under the diff command's result key and builds the model with buildFormattedDiffModel. It then
 * writes the model with streamSerialize, logs the counts and the elapsed time, and provides the
 * model as a dependency for later steps. The streaming writers nest objects by hand, and
 * writeTypedValue recurses through collections, maps and serializable objects for values of any
 * type. validate rejects format values that match no DiffFormat name, and serialize offers a
 * separate in-memory string path.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.diff.FormattedChangeObject;
import com.dradedex.liquibase.ext.diff.FormattedDiffDatabase;
import com.dradedex.liquibase.ext.diff.FormattedDiffDatabases;
import com.dradedex.liquibase.ext.diff.FormattedDiffModel;
import com.dradedex.liquibase.ext.diff.FormattedDiffObject;
import com.dradedex.liquibase.ext.diff.FormattedDiffSerializer;
import com.dradedex.liquibase.ext.diff.FormattedDifference;
import com.dradedex.liquibase.ext.serializer.JacksonStreamingJsonSnapshotSerializer;
import com.dradedex.liquibase.ext.util.ProStringUtil;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.DiffCommandStep;
import liquibase.database.Database;
import liquibase.diff.DiffResult;
import liquibase.diff.Difference;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.StringDiff;
import liquibase.exception.CommandValidationException;
import liquibase.license.LicenseServiceUtils;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;

public class InternalFormattedDiffCommandStep extends AbstractCommandStep {
    public static final String[] COMMAND_NAME = {"internalFormattedDiff"};
    /**
     * Built in the static initializer with a default of "TXT", so a command that never sets it
     * still passes validation.
     */
    public static final CommandArgumentDefinition<String> FORMAT_ARG;
    /**
     * Created once in the static initializer and reused by every streamSerialize call.
     */
    private static final JsonFactory JSON_FACTORY;

    @Override
    public String[][] defineCommandNames() {
        return new String[][] {COMMAND_NAME};
    }

    @Override
    public int getOrder(CommandDefinition commandDefinition) {
        // Any non-negative order from the base class, or a command whose first name is the diff
        // command's name, is replaced by the fixed order 1100. Otherwise the base result passes
        // through unchanged.
        int result = super.getOrder(commandDefinition);
        if (result >= 0 || commandDefinition.getName()[0].equals(DiffCommandStep.COMMAND_NAME[0])) {
            return 1100;
        }
        return result;
    }

    @Override
    public List<Class<?>> providedDependencies() {
        // Declares the model type that run hands to provideDependency, so later steps can ask for
        // it.
        return Collections.singletonList(FormattedDiffModel.class);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        // Case-insensitive, so "json" or "Json" also select streaming. TXT, NONE or a null
        // argument make run do nothing at all.
        final boolean isJsonFormat = DiffFormat.JSON.name().equalsIgnoreCase(commandScope.getArgumentValue(FORMAT_ARG));
        if(isJsonFormat) {
            // The license check runs before any model is built, so an unlicensed call fails
            // without writing output.
            LicenseServiceUtils.checkProLicenseAndThrowException(DiffCommandStep.COMMAND_NAME);
            DiffResult diffResult = (DiffResult)resultsBuilder.getResult(DiffCommandStep.DIFF_RESULT.getName());
            FormattedDiffModel model = buildFormattedDiffModel(diffResult);

            Scope.getCurrentScope().getLog(InternalFormattedDiffCommandStep.class).info("Streaming diff JSON output");
            // The timing covers only the streaming write, not the model build above.
            long startTime = System.currentTimeMillis();
            streamSerialize(model, resultsBuilder.getOutputStream());
            long elapsed = System.currentTimeMillis() - startTime;

            // Each list is null-guarded before counting, so a model with an absent list logs 0 for
            // it.
            int missingCount = model.missingObjects == null ? 0 : model.missingObjects.size();
            int unexpectedCount = model.unexpectedObjects == null ? 0 : model.unexpectedObjects.size();
            int changedCount = model.changedObjects == null ? 0 : model.changedObjects.size();
            Scope.getCurrentScope().getLog(InternalFormattedDiffCommandStep.class).info(
                String.format("Diff JSON streaming serialization complete: %d missing, %d unexpected, %d changed objects written in %d ms",
                    missingCount, unexpectedCount, changedCount, elapsed));
            // The model is provided only after streaming succeeds; if streamSerialize throws, no
            // dependency and no status code are recorded.
            commandScope.provideDependency(FormattedDiffModel.class, model);
            resultsBuilder.addResult("statusCode", 0);
        }
    }

    @Override
    public void validate(CommandScope commandScope) throws CommandValidationException {
        // Accepts any DiffFormat name case-insensitively, including NONE. A null argument matches
        // nothing and is rejected.
        boolean found = validateDiffFormat(commandScope.getArgumentValue(FORMAT_ARG));
        if (!found) {
            String messageString = "\nWARNING: The diff command optional Pro parameter '--format' currently supports only 'TXT' or 'JSON' as values.  (Blank defaults to 'TXT')";
            throw new IllegalArgumentException(messageString);
        }
    }

    private static boolean validateDiffFormat(String formatString) {
        // For these constants toString returns the declared name, so the comparison is against
        // "JSON", "TXT" and "NONE".
        return Arrays.stream(DiffFormat.values()).anyMatch(formatElement -> formatElement.toString().equalsIgnoreCase(formatString));
    }

    /**
     * The comparison snapshot supplies the target side and the reference snapshot the reference
     * side. Both product versions come from the diff result's product version diff, not from the
     * live connections.
     */
    public static FormattedDiffModel buildFormattedDiffModel(DiffResult diffResult) {
        Database targetDatabase = diffResult.getComparisonSnapshot().getDatabase();
        Database referenceDatabase = diffResult.getReferenceSnapshot().getDatabase();
        String targetUrl = targetDatabase.getConnection().getURL();
        String targetName = targetDatabase.getDatabaseProductName();
        StringDiff versionDiff = diffResult.getProductVersionDiff();
        String targetVersion = versionDiff.getTargetVersion();
        String referenceUrl = referenceDatabase.getConnection().getURL();
        String referenceName = referenceDatabase.getDatabaseProductName();
        String referenceVersion = versionDiff.getReferenceVersion();

        FormattedDiffModel formattedDiffModel = new FormattedDiffModel();
        formattedDiffModel.created = new Date().toString();
        formattedDiffModel.databases = new FormattedDiffDatabases();
        formattedDiffModel.databases.reference = new FormattedDiffDatabase();
        formattedDiffModel.databases.reference.name = referenceName;
        // Major and minor start as empty strings and are overwritten only when a version string is
        // present, so the JSON output always carries both keys.
        formattedDiffModel.databases.reference.majorVersion = "";
        formattedDiffModel.databases.reference.minorVersion = "";
        if (referenceVersion != null) {
            assignVersionInfo(referenceVersion, "reference", formattedDiffModel);
        }
        formattedDiffModel.databases.reference.url = referenceUrl;
        formattedDiffModel.databases.target = new FormattedDiffDatabase();
        formattedDiffModel.databases.target.name = targetName;
        formattedDiffModel.databases.target.majorVersion = "";
        formattedDiffModel.databases.target.minorVersion = "";
        if (targetVersion != null) {
            assignVersionInfo(targetVersion, "target", formattedDiffModel);
        }
        formattedDiffModel.databases.target.url = targetUrl;

        // Missing and unexpected objects are wrapped as they are, each tagged with the name of its
        // category.
        for(DatabaseObject databaseObject : diffResult.getMissingObjects()) {
            FormattedDiffObject formattedDiffObject = new FormattedDiffObject(databaseObject, "missingObject");
            formattedDiffModel.missingObjects.add(formattedDiffObject);
        }

        for(DatabaseObject databaseObject : diffResult.getUnexpectedObjects()) {
            FormattedDiffObject formattedDiffObject = new FormattedDiffObject(databaseObject, "unexpectedObject");
            formattedDiffModel.unexpectedObjects.add(formattedDiffObject);
        }

        DatabaseSnapshot targetSnapshot = diffResult.getComparisonSnapshot();
        final Map<DatabaseObject, ObjectDifferences> changedObjects = diffResult.getChangedObjects();
        // Each changed object is reported once, with every Difference found for it.
        for (Map.Entry<DatabaseObject, ObjectDifferences> entry : changedObjects.entrySet()) {
            DatabaseObject key = entry.getKey();
            ObjectDifferences objectDifferences = entry.getValue();

            // Looking up an entry's own key returns null only when that key's hashCode has changed
            // since insertion. The case is only logged at fine level, and the loop still uses the
            // entry's value.
            if (changedObjects.get(key) == null) {
                Scope.getCurrentScope().getLog(InternalFormattedDiffCommandStep.class)
                        .fine("hashCode instability detected for changed object: " +
                                "type=" + key.getClass().getSimpleName() +
                                ", name=" + key +
                                ", currentHashCode=" + key.hashCode() +
                                ". This object's hashCode changed after insertion into the diff result map.");
            }

            Set<Difference> differences = objectDifferences.getDifferences();

            // The object written out is the target snapshot's copy, looked up by the map key, and
            // its category tag is left empty.
            DatabaseObject databaseObject = targetSnapshot.get(key);
            FormattedDiffObject formattedDiffObject = new FormattedDiffObject(databaseObject, "");
            FormattedChangeObject formattedChangeObject = new FormattedChangeObject(formattedDiffObject);
            // Differences keep the iteration order of their set, so the order in the output
            // depends on that set's ordering.
            List<FormattedDifference> formattedDifferences = differences.stream()
                    .map(FormattedDifference::fromDifference)
                    .collect(Collectors.toList());
            formattedChangeObject.differences.addAll(formattedDifferences);
            formattedDiffModel.changedObjects.add(formattedChangeObject);
        }
        return formattedDiffModel;
    }

    public static String serialize(FormattedDiffModel model) {
        // Builds the whole document as one string in memory, unlike streamSerialize.
        String output = new FormattedDiffSerializer().serialize(model, true);
        // Strips YAML type tags and keeps the rest of the line. For example,
        // "!!com.dradedex.liquibase.ext.diff.X value" becomes "value".
        output = output.replaceAll("!!com.dradedex.liquibase.[^\\s]+ (.*)", "$1");
        return output;
    }

    /**
     * Streams the diff JSON directly to the given OutputStream using Jackson's
     * streaming JsonGenerator, avoiding building the entire JSON string in memory.
     *
     * @param model        the populated diff model
     * @param outputStream destination stream (caller owns lifecycle)
     * @throws IOException if writing fails
     */
    static void streamSerialize(FormattedDiffModel model, OutputStream outputStream) throws IOException {
        // The generator writes through an OutputStreamWriter in the configured output file
        // encoding. try-with-resources closes the generator even when a write fails.
        try (JsonGenerator gen = JSON_FACTORY.createGenerator(
                new OutputStreamWriter(outputStream, GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue()))) {
            // Without this, closing the generator at the end of the try block would also close the
            // writer and the caller's stream.
            gen.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
            // Reuses the snapshot serializer's pretty printer, so diff JSON is laid out the same
            // way as snapshot JSON.
            gen.setPrettyPrinter(new JacksonStreamingJsonSnapshotSerializer.SnakeYamlStylePrettyPrinter().createInstance());

            // The resulting shape is {"diff": {diffFormat, created, databases, missingObjects,
            // unexpectedObjects, changedObjects}}, with the keys in that order.
            gen.writeStartObject();
            gen.writeFieldName("diff");
            gen.writeStartObject();
            gen.writeNumberField("diffFormat", model.diffFormat);
            gen.writeStringField("created", model.created);

            writeDatabases(gen, model.databases);
            writeObjectArray(gen, "missingObjects", model.missingObjects);
            writeObjectArray(gen, "unexpectedObjects", model.unexpectedObjects);
            writeChangedArray(gen, model.changedObjects);

            gen.writeEndObject();
            gen.writeEndObject();
            // Pushes buffered output through to the stream before the generator is closed.
            gen.flush();
        }
    }

    private static void writeDatabases(JsonGenerator gen, FormattedDiffDatabases databases) throws IOException {
        // A null databases block omits the "databases" key entirely rather than writing null.
        if (databases == null) {
            return;
        }
        gen.writeFieldName("databases");
        gen.writeStartObject();
        writeDatabase(gen, "reference", databases.reference);
        writeDatabase(gen, "target", databases.target);
        gen.writeEndObject();
    }

    private static void writeDatabase(JsonGenerator gen, String fieldName, FormattedDiffDatabase db) throws IOException {
        // A null database omits its key, and null string fields are skipped. Empty strings, such
        // as the default version values, are still written.
        if (db == null) {
            return;
        }
        gen.writeFieldName(fieldName);
        gen.writeStartObject();
        writeStringFieldIfNotNull(gen, "majorVersion", db.majorVersion);
        writeStringFieldIfNotNull(gen, "minorVersion", db.minorVersion);
        writeStringFieldIfNotNull(gen, "name", db.name);
        writeStringFieldIfNotNull(gen, "url", db.url);
        gen.writeEndObject();
    }

    /**
     * The array is always written, so a null or empty list yields []. Each element is an object
     * with one key, the item's serialized name, holding its descriptive fields.
     */
    private static void writeObjectArray(JsonGenerator gen, String arrayName, List<FormattedDiffObject> objects) throws IOException {
        gen.writeFieldName(arrayName);
        gen.writeStartArray();
        if (objects != null) {
            for (FormattedDiffObject obj : objects) {
                gen.writeStartObject();
                gen.writeFieldName(obj.getSerializedObjectName());
                writeDiffObjectFields(gen, obj);
                gen.writeEndObject();
            }
        }
        gen.writeEndArray();
    }

    private static void writeDiffObjectFields(JsonGenerator gen, FormattedDiffObject obj) throws IOException {
        gen.writeStartObject();
        writeStringFieldIfNotNull(gen, "name", obj.getName());
        writeStringFieldIfNotNull(gen, "type", obj.getType());
        writeStringFieldIfNotNull(gen, "relationName", obj.getRelationName());
        writeStringFieldIfNotNull(gen, "schemaName", obj.getSchemaName());
        writeStringFieldIfNotNull(gen, "catalogName", obj.getCatalogName());
        writeStringFieldIfNotNull(gen, "tablespace", obj.getTablespace());
        gen.writeEndObject();
    }

    /**
     * Same wrapping as writeObjectArray, but the differences array is nested inside each object's
     * inner field block.
     */
    private static void writeChangedArray(JsonGenerator gen, List<FormattedChangeObject> objects) throws IOException {
        gen.writeFieldName("changedObjects");
        gen.writeStartArray();
        if (objects != null) {
            for (FormattedChangeObject obj : objects) {
                gen.writeStartObject();
                gen.writeFieldName(obj.getSerializedObjectName());
                gen.writeStartObject();
                writeStringFieldIfNotNull(gen, "name", obj.getName());
                writeStringFieldIfNotNull(gen, "type", obj.getType());
                writeStringFieldIfNotNull(gen, "relationName", obj.getRelationName());
                writeStringFieldIfNotNull(gen, "schemaName", obj.getSchemaName());
                writeStringFieldIfNotNull(gen, "catalogName", obj.getCatalogName());
                writeStringFieldIfNotNull(gen, "tablespace", obj.getTablespace());
                writeDifferences(gen, obj.getDifferences());
                gen.writeEndObject();
                gen.writeEndObject();
            }
        }
        gen.writeEndArray();
    }

    private static void writeDifferences(JsonGenerator gen, List<FormattedDifference> differences) throws IOException {
        // An empty or null list omits the "differences" key rather than writing an empty array.
        if (differences == null || differences.isEmpty()) {
            return;
        }
        gen.writeFieldName("differences");
        gen.writeStartArray();
        for (FormattedDifference diff : differences) {
            gen.writeStartObject();
            gen.writeFieldName(diff.getSerializedObjectName());
            gen.writeStartObject();
            // The compared and reference values go through typed writing, so numbers and booleans
            // keep their JSON types instead of becoming strings.
            writeTypedField(gen, "comparedValue", diff.getComparedValue());
            writeStringFieldIfNotNull(gen, "field", diff.getField());
            writeStringFieldIfNotNull(gen, "message", diff.getMessage());
            writeTypedField(gen, "referenceValue", diff.getReferenceValue());
            gen.writeEndObject();
            gen.writeEndObject();
        }
        gen.writeEndArray();
    }

    private static void writeStringFieldIfNotNull(JsonGenerator gen, String fieldName, String value) throws IOException {
        if (value != null) {
            gen.writeStringField(fieldName, value);
        }
    }

    private static void writeTypedField(JsonGenerator gen, String fieldName, Object value) throws IOException {
        // A null value drops the whole field, so writeTypedValue's null branch is reached only for
        // collection elements and map values.
        if (value == null) {
            return;
        }
        gen.writeFieldName(fieldName);
        writeTypedValue(gen, value);
    }

    @SuppressWarnings("unchecked")
    private static void writeTypedValue(JsonGenerator gen, Object value) throws IOException {
        if (value == null) {
            gen.writeNull();
        } else if (value instanceof String) {
            gen.writeString((String) value);
        } else if (value instanceof Boolean) {
            gen.writeBoolean((Boolean) value);
        } else if (value instanceof Number) {
            writeNumber(gen, (Number) value);
        } else if (value instanceof Enum) {
            gen.writeString(((Enum<?>) value).name());
        } else if (value instanceof Collection) {
            writeCollection(gen, (Collection<?>) value);
        } else if (value instanceof LiquibaseSerializable) {
            writeWrappedSerializable(gen, (LiquibaseSerializable) value);
        } else if (value instanceof Map) {
            writeMap(gen, (Map<?, ?>) value);
        } else {
            gen.writeString(value.toString());
        }
    }

    /**
     * The six common numeric types keep their exact JSON number form. Any other Number, such as a
     * Short of 5, has doubleValue 5.0 equal to longValue 5, so it is written as the integer 5. A
     * value like 2.5 differs from its longValue 2 and is written as a double.
     */
    private static void writeNumber(JsonGenerator gen, Number value) throws IOException {
        if (value instanceof BigInteger) {
            gen.writeNumber((BigInteger) value);
        } else if (value instanceof BigDecimal) {
            gen.writeNumber((BigDecimal) value);
        } else if (value instanceof Long) {
            gen.writeNumber(value.longValue());
        } else if (value instanceof Integer) {
            gen.writeNumber(value.intValue());
        } else if (value instanceof Double) {
            gen.writeNumber(value.doubleValue());
        } else if (value instanceof Float) {
            gen.writeNumber(value.floatValue());
        } else if (value.doubleValue() != value.longValue()) {
            gen.writeNumber(value.doubleValue());
        } else {
            gen.writeNumber(value.longValue());
        }
    }

    private static void writeCollection(JsonGenerator gen, Collection<?> value) throws IOException {
        gen.writeStartArray();
        // Each element recurses through writeTypedValue, so nested collections, maps and
        // serializable objects are written at any depth.
        for (Object element : value) {
            writeTypedValue(gen, element);
        }
        gen.writeEndArray();
    }

    /**
     * Produces {serializedName: {fields}}, which matches the wrapping used for diff objects and
     * differences.
     */
    private static void writeWrappedSerializable(JsonGenerator gen, LiquibaseSerializable value) throws IOException {
        gen.writeStartObject();
        gen.writeFieldName(value.getSerializedObjectName());
        writeSerializableFields(gen, value);
        gen.writeEndObject();
    }

    private static void writeMap(JsonGenerator gen, Map<?, ?> value) throws IOException {
        gen.writeStartObject();
        for (Map.Entry<?, ?> entry : value.entrySet()) {
            // Keys are written with toString(), so non-string keys appear as their text form.
            gen.writeFieldName(entry.getKey().toString());
            writeTypedValue(gen, entry.getValue());
        }
        gen.writeEndObject();
    }

    private static void writeSerializableFields(JsonGenerator gen, LiquibaseSerializable serializable) throws IOException {
        gen.writeStartObject();
        // The field names are copied into a new list so they can be filtered and sorted without
        // altering the object's own field collection.
        List<String> fields = new ArrayList<>(serializable.getSerializableFields());
        // snapshotId is always left out of the output.
        fields.remove("snapshotId");
        // Alphabetical order makes the output stable regardless of the order the fields were
        // declared in.
        Collections.sort(fields);
        for (String field : fields) {
            Object fieldValue = serializable.getSerializableFieldValue(field);
            // Null values, empty collections and empty maps are skipped, so only populated fields
            // appear.
            if (fieldValue == null) {
                continue;
            }
            if ((fieldValue instanceof Collection<?>) && ((Collection<?>) fieldValue).isEmpty()) {
                continue;
            }
            if ((fieldValue instanceof Map<?, ?>) && ((Map<?, ?>) fieldValue).isEmpty()) {
                continue;
            }
            gen.writeFieldName(field);
            writeTypedValue(gen, fieldValue);
        }
        gen.writeEndObject();
    }

    /**
     * Splits versionToSplit on the '.' delimiter and assigns the info to either the formattedDatabase's reference
     * or target versions.
     * @param versionToSplit is delimited by '.'
     * @param referenceOrTarget determines which version the version should be assigned to
     * @param formattedDiffModel the model
     * @return the array of minor, major, etc. version tags, ie "4.14.0" -> [4, 14, 0]
     */
    private static String[] assignVersionInfo(String versionToSplit, String referenceOrTarget, FormattedDiffModel formattedDiffModel) {
        if (versionToSplit == null) {
            return new String[0];
        }
        // split takes a regex, so the dot is escaped. For example, "4.14.0" gives major "4" and
        // minor "14", and "15" gives major "15" with an empty minor.
        final String[] parts = versionToSplit.split("\\.");
        String majorVersion = parts[0];
        String minorVersion = parts.length > 1 ? parts[1] : "";
        // Any label other than exactly "reference" updates the target database.
        if (referenceOrTarget.equals("reference")) {
            formattedDiffModel.databases.reference.majorVersion = majorVersion;
            formattedDiffModel.databases.reference.minorVersion = minorVersion;
        } else {
            formattedDiffModel.databases.target.majorVersion = majorVersion;
            formattedDiffModel.databases.target.minorVersion = minorVersion;
        }
        return parts;
    }

    @Override
    public boolean isInternal() {
        return true;
    }
    /**
     * Names are matched case-insensitively by validate and run, and only JSON makes this step
     * produce output.
     */
    public enum DiffFormat {
        JSON,
        TXT,
        NONE
    }

    static {
        final CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        // The format argument is registered under this step's command name, and its description is
        // marked as a Pro option through ProStringUtil.
        FORMAT_ARG = builder.argument("format", String.class).defaultValue(DiffFormat.TXT.name()).description(ProStringUtil.markWithPro("Option to create JSON output")).build();
        JSON_FACTORY = new JsonFactory();
    }
}
