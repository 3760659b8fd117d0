/*
 * Lazily loads the custom log data YAML file named by the CUSTOM_LOG_DATA_FILE setting and exposes
 * both the resolved resource and its parsed, variable-expanded map. The two caches chain, because
 * fileContents reads through resource. clearCache empties both, so the next call re-reads the
 * setting and the file. Path resolution and variable expansion run in child scopes with a
 * NoOpLogService, so their own log output is dropped.
 */
package com.dradedex.liquibase.ext.logging.custommdc;

import com.dradedex.liquibase.ext.config.ExtendedLiquibaseCommandLineConfiguration;
import com.dradedex.liquibase.ext.flow.file.FlowVariableExpander;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import liquibase.Scope;
import liquibase.configuration.ConfiguredValue;
import liquibase.exception.CommandValidationException;
import liquibase.logging.core.NoOpLogService;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.util.Cache;

public class CustomLogDataFile {

    public static final String GLOBAL_CUSTOM_DATA_KEY = "liquibase.usermetadata";

    private CustomLogDataFile() {}

    /**
     * When only the default value applies, a missing resource is returned as is and callers must
     * check exists() themselves. Every failure, resolution errors included, leaves this method as
     * a CommandValidationException.
     */
    private static final Cache<Resource> resource = new Cache<>(() -> {
        ConfiguredValue<String> customLogDataConfigValue = ExtendedLiquibaseCommandLineConfiguration.CUSTOM_LOG_DATA_FILE.getCurrentConfiguredValue();
        PathHandlerFactory pathHandlerFactory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);
        try {
            String customLogDataFilename = customLogDataConfigValue.getValue();
            Resource customLogDataResource = Scope.child(
                    Collections.singletonMap(
                            Scope.Attr.logService.toString(), new NoOpLogService()),
                    (Scope.ScopedRunnerWithReturn<Resource>) () -> pathHandlerFactory.getResource(customLogDataFilename));

            // If a file was specified, but it doesn't exist, then throw a FileNotFoundException
            if (!customLogDataConfigValue.wasDefaultValueUsed() && !customLogDataResource.exists()) {
                throw new FileNotFoundException(customLogDataFilename + " not found.");
            }
            return customLogDataResource;
        } catch (Exception e) {
            throw new CommandValidationException(e);
        }
    });
    /**
     * Parsed with CustomLogDataYaml; if variable expansion throws, safelyExpandEnvVars returns
     * null and the raw parsed map is kept instead of failing the load.
     */
    private static final Cache<Map<String, Object>> fileContents = new Cache<>(
            () -> {
                CustomLogDataYaml yaml = new CustomLogDataYaml();
                Map<String, Object> customMdcData;
                try (InputStream is = resource.get().openInputStream()) {
                    customMdcData = yaml.load(is);
                }
                Map<String, Object> replaced = safelyExpandEnvVars(customMdcData);
                if (replaced != null) {
                    customMdcData = replaced;
                }
                return customMdcData;
            });

    @SuppressWarnings("unchecked")
    private static Map<String, Object> safelyExpandEnvVars(Map<String, Object> value) {
        try {
            return Scope.child(Collections.singletonMap(Scope.Attr.logService.toString(), new NoOpLogService()), (Scope.ScopedRunnerWithReturn<Map<String, Object>>) () -> FlowVariableExpander.expandVariables(value, Collections.emptyMap(), true));
        } catch (Exception ignored) {
            return null;
        }
    }

    public static Resource getResource() throws Exception {
        return resource.get();
    }

    public static Map<String, Object> getFileContents() throws Exception {
        return fileContents.get();
    }

    /**
     * Both must be cleared together, since clearing only fileContents would rebuild it from the
     * stale cached resource.
     */
    public static void clearCache() {
        resource.clearCache();
        fileContents.clearCache();
    }

}
