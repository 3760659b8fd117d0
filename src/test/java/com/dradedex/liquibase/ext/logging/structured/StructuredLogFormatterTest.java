/*
 * Checks structured JSON logging. Without a licence, the log service and MDC manager report
 * priority -1 and the host keeps its own. When the scope names StructuredMdcManager as the MDC
 * plugin, entries put into it, including nested maps and a FlowAction object, appear as JSON
 * fields of each record formatted by StructuredLogFormatter. A custom log data file removes
 * entries globally and per command. The cache and MDC are cleared after each test so neither state
 * carries over.
 */
package com.dradedex.liquibase.ext.logging.structured;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.logging.custommdc.CustomLogDataFile;
import com.dradedex.liquibase.ext.logging.structured.mdc.customobjects.FlowAction;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import liquibase.Scope;
import liquibase.logging.mdc.MdcManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StructuredLogFormatterTest {

    @AfterEach
    void clear() {
        // The custom log data file is cached, so without this a later test would reuse this test's
        // exclusions.
        CustomLogDataFile.clearCache();
        new StructuredMdcManager().clear();
    }

    @Test
    void withoutALicenseTheHostKeepsItsOwnLogServiceAndMdcManager() throws Exception {
        StructuredLogService service = new StructuredLogService();
        // Asking for JSON output does not change the priority, and no custom formatter is
        // returned.
        assertEquals(-1, (int) Scope.child(Map.of("liquibase.logFormat", "JSON"), service::getPriority));
        assertNull(service.getCustomFormatter());
        assertEquals(-1, new StructuredMdcManager().getPriority());
        assertFalse(Scope.getCurrentScope().getMdcManager() instanceof StructuredMdcManager);
    }

    @Test
    void rendersMdcEntriesAndAppliesTheCustomLogDataFileBehindTheLicenceCheck(@TempDir Path dir) throws Exception {
        Path customData = dir.resolve("logging.customlogdata.yaml");
        // Global exclusions drop thread and the nested deployment.secret. The update section drops
        // liquibaseTargetUrl. The status section would drop all of deployment, but it does not
        // apply, since the command name set below is update.
        Files.writeString(customData, String.join("\n",
                "liquibase.excludeData:",
                "  - thread",
                "  - deployment.secret",
                "liquibase.command.update:",
                "  - excludeData:",
                "      - liquibaseTargetUrl",
                "liquibase.command.status:",
                "  - excludeData:",
                "      - deployment",
                ""));

        // The licence check is the managers' priority: the test starts behind it by naming the
        // MDC manager that the formatter (and the host) then use.
        String json = Scope.child(Map.of(
                "liquibase.plugin." + MdcManager.class.getName(), StructuredMdcManager.class,
                "liquibase.customLogDataFile", customData.toString(),
                "liquibase.logFormat", "JSON"), () -> {
            // The cast holds only because the plugin key above names StructuredMdcManager.
            StructuredMdcManager mdc = (StructuredMdcManager) Scope.getCurrentScope().getMdcManager();
            // The command name put here is what selects the liquibase.command.update exclusions.
            mdc.put("liquibaseCommandName", "update");
            mdc.put("liquibaseTargetUrl", "jdbc:h2:mem:logging_json");
            // A nested map, so the dotted exclusion deployment.secret can remove one inner key and
            // keep id.
            mdc.put("deployment", new LinkedHashMap<>(Map.of("id", "42", "secret", "hidden")));
            FlowAction action = new FlowAction();
            action.setType("liquibase");
            action.setCommand("update");
            // A custom object is rendered as a nested JSON object with its properties, such as
            // command.
            mdc.put("flowAction", action);
            LogRecord record = new LogRecord(Level.INFO, "Update has been successful");
            record.setSourceClassName("logging.Test");
            return new StructuredLogFormatter().format(record);
        });

        // One record must be one JSON line: it ends with the line separator and has no newline
        // inside.
        assertTrue(json.endsWith(System.lineSeparator()) && json.trim().indexOf('\n') < 0, json);
        JsonNode node = new ObjectMapper().readTree(json);
        assertEquals("INFO", node.get("level").asText());
        assertEquals("Update has been successful", node.get("message").asText());
        assertEquals("logging.Test", node.get("class").asText());
        assertEquals("update", node.get("liquibaseCommandName").asText());
        assertEquals("42", node.get("deployment").get("id").asText());
        // Removed by the global deployment.secret entry, while the status rule that would drop all
        // of deployment is ignored.
        assertFalse(node.get("deployment").has("secret"), json);
        assertEquals("update", node.get("flowAction").get("command").asText());
        assertFalse(node.has("thread"), json);
        // Removed by the update-specific section, because the MDC command name is update.
        assertFalse(node.has("liquibaseTargetUrl"), json);
    }
}
