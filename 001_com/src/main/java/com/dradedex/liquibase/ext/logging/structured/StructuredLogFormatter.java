/*
 * Turns each java.util.logging record into one JSON object. buildLogMessageElements first gathers
 * fixed fields, any stack trace and every MDC entry into an ordered map. filterLogMessageElements
 * then strips keys listed in the custom log data file, both globally and for the MDC's current
 * command. jsonifyLogMessage serializes the map with a shared static SnakeYAML instance set up for
 * JSON-shaped flow output. If some exclude keys could not be removed from the map, the JSON is
 * parsed back, filtered again and re-serialized; filtering errors are reported to the UI only the
 * first time and never stop a record from being formatted.
 */
package com.dradedex.liquibase.ext.logging.structured;

import com.dradedex.liquibase.ext.config.ExtendedLiquibaseCommandLineConfiguration;
import com.dradedex.liquibase.ext.flow.action.LiquibaseCommandAction;
import com.dradedex.liquibase.ext.logging.custommdc.CustomLogDataFile;
import com.dradedex.liquibase.ext.util.JsonMinifyUtil;
import com.dradedex.liquibase.ext.util.ProSnakeYamlUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import liquibase.Scope;
import liquibase.configuration.ConfiguredValue;
import liquibase.integration.commandline.LiquibaseCommandLineConfiguration;
import liquibase.logging.LogFormat;
import liquibase.logging.core.NoOpLogService;
import liquibase.logging.mdc.CustomMdcObject;
import liquibase.logging.mdc.MdcManager;
import liquibase.parser.core.yaml.YamlParser;
import liquibase.resource.Resource;
import liquibase.serializer.core.yaml.YamlSerializer;
import liquibase.util.CollectionUtil;
import liquibase.util.StringUtil;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Tag;

public class StructuredLogFormatter extends Formatter {

    /**
     * Built once in the static block and shared by all formatter instances. It also parses output
     * back into a map in parseAndFilterJson, which works because JSON flow output is valid YAML.
     */
    private static final Yaml yaml;

    private static final JsonMinifyUtil minify;
    /**
     * Captured from the scope current at class initialization; buildLogMessageElements reads MDC
     * through it, while processCommandSpecific looks the manager up from the current scope each
     * time.
     */
    private static final MdcManager mdcManager = Scope.getCurrentScope().getMdcManager();

    /**
     * Flipped by the first filtering failure so that later failures, on any thread, are not
     * reported again.
     */
    private static final AtomicBoolean filterLogMessageElementsErrorOccurred = new AtomicBoolean(false);
    
    static {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setPrettyFlow(true);
        dumperOptions.setSplitLines(false);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW); // Simple flat JSON
        // Flow style plus double-quoted scalars yields JSON-shaped text such as {"level": "INFO",
        // "message": "..."}.
        dumperOptions.setDefaultScalarStyle(DumperOptions.ScalarStyle.DOUBLE_QUOTED);
        // No wrapping keeps a whole record on one line before minify runs.
        dumperOptions.setWidth(Integer.MAX_VALUE); // Don't wrap lines

        YamlSerializer.LiquibaseRepresenter liquibaseRepresenter = new YamlSerializer.LiquibaseRepresenter(dumperOptions);
        // Each CustomMdcObject implementation found by the service locator is tagged as a plain
        // map, so it serializes as a JSON object instead of carrying a class tag.
        List<CustomMdcObject> operators = Scope.getCurrentScope().getServiceLocator().findInstances(CustomMdcObject.class);
        for (CustomMdcObject operator : operators) {
            liquibaseRepresenter.addClassTag(operator.getClass(), Tag.MAP);
        }

        // SafeConstructor limits the loading side to standard Java types, so parsed output comes
        // back as plain maps, lists and scalars.
        yaml = new Yaml(
                new SafeConstructor(YamlParser.createLoaderOptions()),
                liquibaseRepresenter,
                dumperOptions,
                new YamlSerializer.LiquibaseResolver()
        );

        minify = new JsonMinifyUtil();
    }

    @Override
    public String format(LogRecord logRecord) {
        Map<String, Object> logMessageElements = buildLogMessageElements(logRecord);
        // Stays null when the first filtering pass throws, which makes the check at 88 skip the
        // re-parse and return the unfiltered JSON.
        List<Object> failedExcludeDataObjects = null;

        try {
            failedExcludeDataObjects = filterLogMessageElements(logMessageElements);
        } catch (Exception e) {
            warnAboutFailedFiltering(e);
        }

        String json = jsonifyLogMessage(logMessageElements);

        // The second pass runs only when some exclude keys were not found in the map. For example,
        // a dotted key into a CustomMdcObject value can only be reached after that object has been
        // serialized and parsed back as a nested map.
        if (failedExcludeDataObjects != null && !failedExcludeDataObjects.isEmpty()) {
            try {
                return parseAndFilterJson(json, failedExcludeDataObjects);
            } catch (Exception e) {
                warnAboutFailedFiltering(e);
            }
        }

        return json;
    }

    private void warnAboutFailedFiltering(Exception e) {
        // getAndSet returns the previous value, so only the first caller ever sends the message.
        if (!filterLogMessageElementsErrorOccurred.getAndSet(true)) {
            Scope.getCurrentScope().getUI().sendErrorMessage("Failed to filter log message elements; suppressing additional exceptions of this type.", e);
        }
    }

    /**
     * If the {@link StructuredLogFormatter#filterLogMessageElements(java.util.Map)} method fails to remove the excluded data objects,
     * then this method will be called to parse the JSON and remove the specified MDCs.
     */
    private String parseAndFilterJson(String json, List<Object> failedExcludeMdcKeys) {
        Map<String, Object> parsed = yaml.load(json);
        // Keys still not found in this second pass are dropped silently, because the returned list
        // is discarded.
        filterLogMessageElements(parsed, failedExcludeMdcKeys);
        return jsonifyLogMessage(parsed);
    }

    /**
     * Filters the log message elements based on the {@link CustomLogDataFile} that exists.
     * Returns a list of excludeData objects that failed removal; should be empty if everything goes well.
     */
    private List<Object> filterLogMessageElements(Map<String, Object> logMessageElements) throws Exception {
        ConfiguredValue<String> customLogDataFileConfig = ExtendedLiquibaseCommandLineConfiguration.CUSTOM_LOG_DATA_FILE.getCurrentConfiguredValue();
        // With no CUSTOM_LOG_DATA_FILE setting, or a missing resource, an empty list is returned,
        // meaning nothing failed.
        if (customLogDataFileConfig.found()) {
            Resource resource = CustomLogDataFile.getResource();
            if (resource.exists()) {
                List<Object> failedExcludeDataObjects = new ArrayList<>();
                Map<String, Object> fileContents = CustomLogDataFile.getFileContents();
                // Global excludes run first, then command-specific ones; both append to the same
                // failed list.
                processCommandAgnostic(logMessageElements, failedExcludeDataObjects, fileContents);
                processCommandSpecific(logMessageElements, failedExcludeDataObjects, fileContents);
                return failedExcludeDataObjects;
            }
        }

        return Collections.emptyList();
    }

    private void processCommandAgnostic(Map<String, Object> logMessageElements, List<Object> failedExcludeDataObjects, Map<String, Object> fileContents) {
        // The key is matched case-insensitively. If it is absent or its value is not a List,
        // nothing is excluded here.
        String excludeDataKey = CollectionUtil.findKeyInMapIgnoreCase("liquibase.excludeData", fileContents);
        Object excludeDataObjects = fileContents.get(excludeDataKey);
        if (excludeDataObjects instanceof List) {
            failedExcludeDataObjects.addAll(filterLogMessageElements(logMessageElements, (List<Object>) excludeDataObjects));
        }
    }

    private void processCommandSpecific(Map<String, Object> logMessageElements, List<Object> failedExcludeDataObjects, Map<String, Object> fileContents) {
        MdcManager mdcManager = Scope.getCurrentScope().getMdcManager();
        Map<String, Object> mdc = mdcManager.getAll();
        // A non-String value fails this cast outside the local try, so the exception reaches the
        // catch in format.
        String mdcCommandName = (String) mdc.get("liquibaseCommandName");
        if (StringUtil.isNotEmpty(mdcCommandName)) {
            try {
                for (Map.Entry<String, Object> stringObjectEntry : fileContents.entrySet()) {
                    // Lowercasing lets "Liquibase.Command.Update" match. Stripping the prefix
                    // turns "liquibase.command.update" into "update".
                    String key = stringObjectEntry.getKey().toLowerCase();
                    if (key.contains("liquibase.command.")) {
                        String desiredCommandName = key.replace("liquibase.command.", "");
                        // The lookup runs in a child scope with a NoOpLogService, so any logging
                        // done while resolving the name produces nothing during formatting. Only
                        // element 0 of the returned array is compared with the MDC command name,
                        // ignoring case.
                        String[] formattedDesiredCommandName = Scope.child(
                                Collections.singletonMap(Scope.Attr.logService.toString(), new NoOpLogService()),
                                () -> LiquibaseCommandAction.getActualCommandName(desiredCommandName)
                        );
                        if (formattedDesiredCommandName[0].equalsIgnoreCase(mdcCommandName)) {
                            Object excludeCommandDataObjects = stringObjectEntry.getValue();
                            if (excludeCommandDataObjects instanceof List) {
                                // Only the first list element is read, and it must be a map whose
                                // "excludeData" key matches case-sensitively. A mismatch, such as
                                // an empty list or a wrong type, throws; the catch at 167 then
                                // reports it once and skips the remaining entries.
                                Map excludeCommandDataObjectsMap = (Map) ((List) excludeCommandDataObjects).get(0);
                                Object excludeDataObjects = excludeCommandDataObjectsMap.get("excludeData");
                                failedExcludeDataObjects.addAll(filterLogMessageElements(logMessageElements, (List<Object>) excludeDataObjects));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                warnAboutFailedFiltering(e);
            }
        }
    }

    /**
     * Each entry is first removed as a top-level key, ignoring case, and otherwise as a dotted
     * path. For example, "a.b" with no top-level "a.b" key removes "b" from the map stored under
     * "a". Entries that match neither way are returned as strings.
     */
    private List<Object> filterLogMessageElements(Map<String, Object> logMessageElements, List<Object> excludeDataObjects) {
        List<Object> failedExcludeDataObjects = new ArrayList<>();
        for (Object excludeDataObject : CollectionUtil.createIfNull(excludeDataObjects)) {
            String excludeDataKey = String.valueOf(excludeDataObject);
            String foundKey = CollectionUtil.findKeyInMapIgnoreCase(excludeDataKey, logMessageElements);
            // When no key matches, foundKey is null and remove returns null, so the nested path is
            // tried.
            Object remove = logMessageElements.remove(foundKey);
            if (remove == null) {
                // If it wasn't found at the top level, try to split the key on periods and remove that way.
                boolean removed = removeNestedValue(logMessageElements, excludeDataKey.split("\\."));
                if (!removed) {
                    failedExcludeDataObjects.add(excludeDataKey);
                }
            }
        }

        return failedExcludeDataObjects;
    }

    @SuppressWarnings("DataFlowIssue")
    private static boolean removeNestedValue(Map map, String... keys) {
        Object value = map;
        Iterator<String> keyIterator = Arrays.stream(keys).iterator();
        while (keyIterator.hasNext() && value instanceof Map) {
            String key = keyIterator.next();
            Map currentMap = (Map) value;
            String actualKey = CollectionUtil.findKeyInMapIgnoreCase(key, currentMap);
            if (!keyIterator.hasNext()) {
                return currentMap.remove(actualKey) != null;
            }
            value = currentMap.get(actualKey);
        }

        return false;
    }

    private Map<String, Object> buildLogMessageElements(LogRecord logRecord) {
        // The LinkedHashMap keeps the fixed fields first in the JSON. An MDC entry with the same
        // name, such as "message", replaces the value but keeps that field's position.
        Map<String, Object> elements = new LinkedHashMap<>();
        // ISO-8601 UTC text, e.g. 0 millis gives 1970-01-01T00:00:00Z.
        elements.put("timestamp", Instant.ofEpochMilli(logRecord.getMillis()).toString());
        elements.put("level", logRecord.getLevel().getName());

        if (StringUtil.isNotEmpty(logRecord.getSourceClassName())) {
            elements.put("class", logRecord.getSourceClassName());
        }

        if (StringUtil.isNotEmpty(logRecord.getSourceMethodName())) {
            elements.put("method", logRecord.getSourceMethodName());
        }

        elements.put("thread", String.valueOf(logRecord.getThreadID()));

        // Uses the raw message text with no parameter substitution, and turns a null message into
        // "".
        String message = StringUtil.isEmpty(logRecord.getMessage()) ? "" : logRecord.getMessage();
        elements.put("message", message);

        if (logRecord.getThrown() != null) {
            String throwable = "";
            if (logRecord.getThrown() != null) {
                StringWriter sw = new StringWriter();

                PrintWriter pw = new PrintWriter(sw);
                // The leading newline makes the stack trace start on its own line inside the
                // string value.
                pw.println();
                logRecord.getThrown().printStackTrace(pw);
                pw.close();
                throwable = sw.toString();
            }
            elements.put("exception", throwable);
        }

        Map<String, Object> mdc = mdcManager.getAll();
        if (mdc != null) {
            for (Map.Entry<String, Object> mdcEntry : mdc.entrySet()) {
                Object value = mdcEntry.getValue();
                // Null MDC values become "", so the key still appears and a later remove of it
                // returns non-null.
                if (value == null) {
                    elements.put(mdcEntry.getKey(), "");
                } else {
                    elements.put(mdcEntry.getKey(), value);
                }
            }
        }

        return elements;
    }


    private String jsonifyLogMessage(Map<String, Object> messageElements) {

        String out = yaml.dumpAs(messageElements, Tag.MAP, DumperOptions.FlowStyle.FLOW);
        // Strips the class-type marks the representer can leave in the serialized text.
        out = ProSnakeYamlUtil.removeClassTypeMarksFromSerializedJson(out);

        // JSON_PRETTY returns the flow output unminified and with no line separator. Every other
        // format is minified and ends with the platform line separator.
        if (LiquibaseCommandLineConfiguration.LOG_FORMAT.getCurrentValue() == LogFormat.JSON_PRETTY) {
            return out;
        }

        return minify.minify(out) + System.lineSeparator();

    }
}
