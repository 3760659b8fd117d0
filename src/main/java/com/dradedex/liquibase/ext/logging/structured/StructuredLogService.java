/*
 * A JavaLogService that wins selection only when the log format is JSON or JSON_PRETTY and
 * LicenseServiceUtils reports a valid Pro license. In that case it supplies StructuredLogFormatter
 * as the formatter. Without a license it sends a one-time message and drops to priority -1.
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
import liquibase.logging.Logger;
import liquibase.logging.core.JavaLogService;
import liquibase.util.ExceptionUtil;

public class StructuredLogService extends JavaLogService {
    private static final AtomicBoolean printedNoLicenseMessage = new AtomicBoolean(false); 

    private static final Set<LogFormat> VALID_LOG_FORMATS = new HashSet<>(Arrays.asList(LogFormat.JSON, LogFormat.JSON_PRETTY));

    /**
     * Outbids the parent service by one only for a JSON format with a valid license; every other
     * case returns -1. A failure reading the configured format counts as no format.
     */
    @Override
    public int getPriority() {
        LogFormat logFormat = null;
        try {
            logFormat = LiquibaseCommandLineConfiguration.LOG_FORMAT.getCurrentValue();
        } catch (Exception e) {
            // ignored; logFormat stays null
        }
        if (VALID_LOG_FORMATS.contains(logFormat) )  {
            if (LicenseServiceUtils.isProLicenseValid()) {
                return super.getPriority() + 1;
            } else {
                // The scope flag defaults to false, so the message is sent only after the
                // REGISTERED_VALUE_PROVIDERS flag is set, and at most once.
                boolean registeredValueProviders = (boolean) Scope.getCurrentScope().get("REGISTERED_VALUE_PROVIDERS", false);
                if (registeredValueProviders && !printedNoLicenseMessage.getAndSet(true)) {
                    Scope.getCurrentScope().getUI().sendMessage("Liquibase structured logging requires a valid Liquibase Pro license. Get a free license key at https://license-trial.example/trial. Add liquibase.licenseKey=<yourKey> into your defaults file or use --license-key=<yourKey> before your command in the CLI.");
                }
                return -1;
            }
        } else {
            return -1;
        }
    }

    @Override
    public Formatter getCustomFormatter() {
        // Without a license, null is returned in place of a structured formatter.
        if (LicenseServiceUtils.isProLicenseValid()) {
            return new StructuredLogFormatter();
        } else {
            return null;
        }
    }

    @Override
    public Logger getLog(Class clazz) {
        // Marks structured logs as enabled on every getLog call; any failure is swallowed.
        ExceptionUtil.doSilently(() -> {
            Scope.getCurrentScope().getAnalyticsEvent().setStructuredLogsEnabled(true);
        });

        return super.getLog(clazz);
    }

    public static boolean isStructuredLogFormat(String logFormat) {
        // Matches enum names ignoring case, so "json_pretty" returns true and null returns false.
        return VALID_LOG_FORMATS.stream().anyMatch(l -> l.name().equalsIgnoreCase(logFormat));
    }
}
