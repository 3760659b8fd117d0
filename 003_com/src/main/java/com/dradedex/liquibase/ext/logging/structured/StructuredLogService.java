/*
 * Picks the structured logging service and supplies its formatter. It applies only when the
 * configured log format is JSON or JSON_PRETTY and LicenseServiceUtils.isProLicenseValid() is
 * true. getPriority is the gate: in that case it ranks one above the inherited JavaLogService
 * priority, and otherwise it returns -1. getCustomFormatter hands out a new StructuredLogFormatter
 * on each call, or null when there is no valid license.
 */
package com.dradedex.liquibase.ext.logging.structured;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Formatter;

import liquibase.Scope;
import liquibase.integration.commandline.LiquibaseCommandLineConfiguration;
import liquibase.license.LicenseServiceUtils;
import liquibase.logging.LogFormat;
import liquibase.logging.core.JavaLogService;

/**
 * Allows us to override standard log behavior with the ability to set our own formatter
 */
@SuppressWarnings("UnusedDeclaration")
public class StructuredLogService extends JavaLogService {

    /**
     * Static, so the missing-license message is sent at most once per loaded class, however many
     * times getPriority runs.
     */
    private static final AtomicBoolean printedNoLicenseMessage = new AtomicBoolean(false);
    private static final Set<LogFormat> VALID_LOG_FORMATS =
            new HashSet<>(Arrays.asList(LogFormat.JSON, LogFormat.JSON_PRETTY));

    @Override
    public int getPriority() {
        LogFormat logFormat = null;
        try {
            // Any failure reading the setting leaves logFormat null, which the set does not
            // contain, so the method falls through to -1.
            logFormat = LiquibaseCommandLineConfiguration.LOG_FORMAT.getCurrentValue();
        } catch (Exception e) {
            // nothing to do
        }

        if (VALID_LOG_FORMATS.contains(logFormat)) {
            if (LicenseServiceUtils.isProLicenseValid()) {
                return super.getPriority() + 1;
            } else {
                // The message is sent only when the scope attribute REGISTERED_VALUE_PROVIDERS is
                // true; when the attribute is absent it reads as false.
                boolean registeredValueProviders = (Boolean) Scope.getCurrentScope().get("REGISTERED_VALUE_PROVIDERS", false);
                if (registeredValueProviders && !printedNoLicenseMessage.getAndSet(true)) {
                    Scope.getCurrentScope().getUI().sendMessage("Liquibase structured logging requires a valid Liquibase Pro license. Get a free license key at https://ralvizo.com/trial. " +
                            "Add liquibase.licenseKey=<yourKey> into your defaults file or use --license-key=<yourKey> before your command in the CLI.");

                }
                return -1;
            }
        }

        return -1;
    }

    public Formatter getCustomFormatter() {
        if (LicenseServiceUtils.isProLicenseValid()) {
            return new StructuredLogFormatter();
        } else  {
            return null;
        }
    }

    /**
     * Matches enum names ignoring case, so "json_pretty" gives true, while null or any other text
     * gives false.
     */
    public static boolean isStructuredLogFormat(String logFormat) {
        return VALID_LOG_FORMATS.stream().anyMatch(l -> l.name().equalsIgnoreCase(logFormat));
    }
}
