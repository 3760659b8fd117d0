/*
 * Sends each license tracking event to the "v1/track" endpoint under the configured base URL,
 * using the configured log level and timeout. When tracking is turned off, it reports a negative
 * priority.
 */
package com.dradedex.liquibase.ext.analytics;

import java.net.URI;
import java.util.logging.Level;

import liquibase.Scope;
import liquibase.analytics.LiquibaseAnalyticsListener;
import liquibase.license.LicenseTrackList;
import liquibase.license.LicenseTrackingArgs;
import liquibase.license.LicenseTrackingListener;
import liquibase.logging.Logger;

public class LiquibaseLicenseTrackingListener implements LicenseTrackingListener {

    @Override
    public int getPriority() {
        boolean enabled = (boolean) LicenseTrackingArgs.ENABLED.getCurrentValue();
        // Priority 10 when tracking is enabled, otherwise -1. The ENABLED value is unboxed
        // directly, so a null setting would fail here.
        return enabled ? 10 : -1;
    }

    @Override
    public void handleEvent(LicenseTrackList event) throws Exception {
        Logger logger = Scope.getCurrentScope().getLog(getClass());
        Level logLevel = (Level) LicenseTrackingArgs.LOG_LEVEL.getCurrentValue();
        String baseUrl = (String) LicenseTrackingArgs.URL.getCurrentValue();
        Integer timeout = (Integer) LicenseTrackingArgs.TIMEOUT.getCurrentValue();
        // Ensures exactly one slash before the path: a base of "x/api" or "x/api/" both become
        // "x/api/v1/track".
        URI uri = new URI((baseUrl.endsWith("/") ? baseUrl : baseUrl + "/") + "v1/track");
        // The single configured timeout is passed for both timeout arguments.
        LiquibaseAnalyticsListener.sendEvent(event, uri.toURL(), logger, logLevel,
                "Sending data to Liquibase license tracking utility. ",
                "Response from Liquibase license tracking utility: ", timeout, timeout);
    }

}
