/*
 * Turns each LogRecord into one JSON document. buildLogMessageElements collects record fields and
 * MDC values into an ordered map. The excludeData lists from the custom log data file then remove
 * entries from that map. jsonifyLogMessage dumps the map through SnakeYAML in flow style with
 * double-quoted scalars and minifies it to one line unless the format is JSON_PRETTY. Exclusions
 * that cannot be removed from the live map, such as paths into MDC objects that are not maps, are
 * retried once after the JSON is parsed back into plain maps. All filtering errors share one
 * static flag, so only the first is reported to the UI.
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

/**
 * Performs JSON formatting directly, but also:
 * <ul>
 *     <li>Adds in a MDC object</li>
 *     <li>Allows for an optional pretty printable json format</li>
 *     <li>Excludes optional entries configured in the custom log data file</li>
 * </ul>
 */
public class StructuredLogFormatter extends Formatter {

    private static final Yaml yaml;
    private static final JsonMinifyUtil minify;

    static {
        // Flow style, no line splitting and unlimited width keep each value on one line, and
        // double-quoted scalars make the flow output usable as JSON text.
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setPrettyFlow(true);
        dumperOptions.setSplitLines(false);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW);
        dumperOptions.setDefaultScalarStyle(DumperOptions.ScalarStyle.DOUBLE_QUOTED);
        dumperOptions.setWidth(Integer.MAX_VALUE);

        // Bootstrap the yaml to a pretty state
        YamlSerializer.LiquibaseRepresenter liquibaseRepresenter = new YamlSerializer.LiquibaseRepresenter(dumperOptions);

        // Serialize every registered CustomMdcObject as a plain map
        List<CustomMdcObject> customMdcObjects = Scope.getCurrentScope().getServiceLocator().findInstances(CustomMdcObject.class);
        // Tagging each CustomMdcObject class as a map makes it dump as a plain mapping instead of
        // a tagged Java object, which is why it parses back as a Map.
        for (CustomMdcObject customMdcObject : customMdcObjects) {
            liquibaseRepresenter.addClassTag(((Object) customMdcObject).getClass(), Tag.MAP);
        }
        // The SafeConstructor side is what parseAndFilterJson uses to read this formatter's own
        // output back into maps.
        yaml = new Yaml(new SafeConstructor(YamlParser.createLoaderOptions()), liquibaseRepresenter, dumperOptions, new YamlSerializer.LiquibaseResolver());

        minify = new JsonMinifyUtil();
    }

    /**
     * Captured once, when the class is initialized, from whatever scope is current then;
     * processCommandSpecific instead asks the current scope on each call.
     */
    private static final MdcManager mdcManager = Scope.getCurrentScope().getMdcManager();
    private static final AtomicBoolean filterLogMessageElementsErrorOccurred = new AtomicBoolean(false);

    @Override
    public String format(LogRecord logRecord) {
        Map<String, Object> logMessageElements = buildLogMessageElements(logRecord);

        List<Object> failedExcludeDataObjects = null;
        try {
            // A failure here leaves failedExcludeDataObjects null, so the line is still written
            // with whatever removals happened before the failure.
            failedExcludeDataObjects = filterLogMessageElements(logMessageElements);
        } catch (Exception e) {
            warnAboutFailedFiltering(e);
        }

        String json = jsonifyLogMessage(logMessageElements);

        // Worked case: excludeData lists "changeset.id" while the MDC value under changeset is a
        // CustomMdcObject. The nested walk then finds no Map and the path fails. After the JSON
        // round trip, changeset is a Map and the second pass removes id.
        if (failedExcludeDataObjects != null && !failedExcludeDataObjects.isEmpty()) {
            try {
                return parseAndFilterJson(json, failedExcludeDataObjects);
            } catch (Exception e) {
                warnAboutFailedFiltering(e);
                // On failure the first, possibly partly filtered JSON is returned, so the record
                // is not lost.
                return json;
            }
        }

        return json;
    }


    private void warnAboutFailedFiltering(Exception e) {
        if (!filterLogMessageElementsErrorOccurred.getAndSet(true)) {
            Scope.getCurrentScope().getUI().sendErrorMessage("Failed to filter log message elements; suppressing additional exceptions of this type.", e);
        }
    }

    @SuppressWarnings("unchecked")
    private String parseAndFilterJson(String json, List<Object> failedExcludeMdcKeys) {
        // JSON in flow form is valid YAML, so the normal loader reads it. Exclusions that still
        // fail here are dropped, because the returned list is ignored.
        Map<String, Object> parsed = yaml.load(json);
        filterLogMessageElements(parsed, failedExcludeMdcKeys);
        return jsonifyLogMessage(parsed);
    }

    private List<Object> filterLogMessageElements(Map<String, Object> logMessageElements) throws Exception {
        ConfiguredValue<String> customLogDataFileConfig = ExtendedLiquibaseCommandLineConfiguration.CUSTOM_LOG_DATA_FILE.getCurrentConfiguredValue();
        // Filtering happens only when the setting has a value and the resolved file exists;
        // otherwise the empty list means nothing needs a second pass.
        if (customLogDataFileConfig.found()) {

            Resource resource = CustomLogDataFile.getResource();
            if (resource.exists()) {
                List<Object> failedExcludeDataObjects = new ArrayList<>();
                // Both passes append to the same list, so failures from the global and the
                // command-specific lists are retried together.
                Map<String, Object> fileContents = CustomLogDataFile.getFileContents();

                // Check for and process command agnostic entries
                processCommandAgnostic(logMessageElements, failedExcludeDataObjects, fileContents);

                // Check for and process command specific entries
                processCommandSpecific(logMessageElements, failedExcludeDataObjects, fileContents);

                return failedExcludeDataObjects;
            }
        }
        return Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    private void processCommandAgnostic(Map<String, Object> logMessageElements, List<Object> failedExcludeDataObjects, Map<String, Object> fileContents) {
        // The key is matched ignoring case, and a value that is absent or not a List skips global
        // exclusions.
        String excludeDataKey = CollectionUtil.findKeyInMapIgnoreCase("liquibase.excludeData", fileContents);
        Object excludeDataObjects = fileContents.get(excludeDataKey);
        if (excludeDataObjects instanceof List) {
            failedExcludeDataObjects.addAll(filterLogMessageElements(logMessageElements, (List<Object>) excludeDataObjects));
        }
    }

    @SuppressWarnings("unchecked")
    private void processCommandSpecific(Map<String, Object> logMessageElements, List<Object> failedExcludeDataObjects, Map<String, Object> fileContents) {
        MdcManager mdcManager = Scope.getCurrentScope().getMdcManager();
        Map<String, Object> mdc = mdcManager.getAll();

        String mdcCommandName = (String) mdc.get("liquibaseCommandName");
        if (StringUtil.isNotEmpty(mdcCommandName)) {
            try {
                for (Map.Entry<String, Object> stringObjectEntry : fileContents.entrySet()) {
                    // Lower-casing first lets a key such as Liquibase.Command.Update match.
                    // Stripping the prefix then leaves "update" for getActualCommandName to
                    // resolve.
                    String key = stringObjectEntry.getKey().toLowerCase();
                    if (key.contains("liquibase.command.")) {
                        String desiredCommandName = key.replace("liquibase.command.", "");
                        String[] formattedDesiredCommandName =
                                Scope.child(Collections.singletonMap(Scope.Attr.logService.toString(),
                                        new NoOpLogService()),
                                        (Scope.ScopedRunnerWithReturn<String[]>) () ->
                                                LiquibaseCommandAction.getActualCommandName(
                                                        desiredCommandName));
                        // Only the first element of the resolved name is compared, ignoring case,
                        // with the liquibaseCommandName MDC value; entries for other commands are
                        // skipped.
                        if (formattedDesiredCommandName[0].equalsIgnoreCase(mdcCommandName)) {
                            Object excludeCommandDataObjects = stringObjectEntry.getValue();
                            if (excludeCommandDataObjects instanceof List) {
                                // Expects a list whose first element is a map holding excludeData,
                                // as in liquibase.command.update: [{excludeData: [a, b]}]. A
                                // non-map first element or an empty list throws and is caught
                                // below.
                                Map<Object, Object> excludeCommandDataObjectsMap = (Map<Object, Object>) ((List<
                                        Object>) excludeCommandDataObjects).get(0);
                                Object excludeDataObjects = excludeCommandDataObjectsMap.get("excludeData");
                                failedExcludeDataObjects.addAll(
                                        filterLogMessageElements(logMessageElements, (List<Object>) excludeDataObjects));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // One bad entry ends the loop, so later command entries are not processed for this
                // record.
                warnAboutFailedFiltering(e);
            }
        }
    }

    private List<Object> filterLogMessageElements(Map<String, Object> logMessageElements, List<Object> excludeDataObjects) {
        List<Object> failedExcludeDataObjects = new ArrayList<>();
        for (Object excludeDataObject : CollectionUtil.createIfNull(excludeDataObjects)) {
            String excludeDataKey = String.valueOf(excludeDataObject);
            String foundKey = CollectionUtil.findKeyInMapIgnoreCase(excludeDataKey, logMessageElements);
            // A top-level key found ignoring case is removed directly. A null result, from an
            // absent key or a null value, falls back to the dotted-path walk.
            Object remove = logMessageElements.remove(foundKey);
            if (remove == null) {
                // Didn't remove it as a flat key, check if it's a nested key
                boolean removed = removeNestedValue(logMessageElements, excludeDataKey.split("\\."));
                if (!removed) {
                    failedExcludeDataObjects.add(excludeDataKey);
                }
            }
        }
        return failedExcludeDataObjects;
    }

    @SuppressWarnings("unchecked")
    private static boolean removeNestedValue(Map map, String... keys) {
        Iterator<String> keyIterator = Arrays.stream(keys).iterator();
        Object current = map;
        while (keyIterator.hasNext() && (current instanceof Map)) {
            String key = keyIterator.next();
            Map currentMap = (Map) current;
            String actualKey = CollectionUtil.findKeyInMapIgnoreCase(key, currentMap);
            if (!keyIterator.hasNext()) {
                return currentMap.remove(actualKey) != null;
            }
            current = currentMap.get(actualKey);
        }
        return false;
    }

    private Map<String, Object> buildLogMessageElements(LogRecord logRecord) {
        // Insertion order fixes the JSON field order: timestamp, level, class, method, thread,
        // message, exception, then the MDC entries.
        Map<String, Object> elements = new LinkedHashMap<>();

        elements.put("timestamp", Instant.ofEpochMilli(logRecord.getMillis()).toString());
        elements.put("level", logRecord.getLevel().getName());

        if (StringUtil.isNotEmpty(logRecord.getSourceClassName())) {
            elements.put("class", logRecord.getSourceClassName());
        }

        if (StringUtil.isNotEmpty(logRecord.getSourceMethodName())) {
            elements.put("method", logRecord.getSourceMethodName());
        }

        elements.put("thread", String.valueOf(logRecord.getThreadID()));


        // A null or empty message is written as an empty string, so the field is always present.
        String message = StringUtil.isEmpty(logRecord.getMessage())? "" : logRecord.getMessage();
        elements.put("message", message);

        if (logRecord.getThrown() != null) {
            String throwable = "";
            if (logRecord.getThrown() != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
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
                if (value == null) {
                    // Null MDC values become empty strings, which keeps the key in the output and
                    // lets the flat remove in filterLogMessageElements succeed for it.
                    elements.put(mdcEntry.getKey(), "");
                } else {
                    // An MDC key equal to a record field such as message replaces that field's
                    // value, while LinkedHashMap keeps the field's original position.
                    elements.put(mdcEntry.getKey(), value);
                }
            }
        }

        return elements;
    }

    private String jsonifyLogMessage(Map<String, Object> messageElements) {
        String out = yaml.dumpAs(messageElements, Tag.MAP, DumperOptions.FlowStyle.FLOW);
        out = ProSnakeYamlUtil.removeClassTypeMarksFromSerializedJson(out);
        // JSON_PRETTY keeps the dumper's multi-line pretty flow. Other formats are minified and
        // get a line separator, so each record is one line.
        if (LiquibaseCommandLineConfiguration.LOG_FORMAT.getCurrentValue() == LogFormat.JSON_PRETTY) {
            return out;
        } else {
            return minify.minify(out) + System.lineSeparator();
        }
    }
}
