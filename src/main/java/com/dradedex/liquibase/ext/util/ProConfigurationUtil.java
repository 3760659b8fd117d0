package com.dradedex.liquibase.ext.util;

import liquibase.util.LiquibaseUtil;

/**
 * Tells which distribution of the host is running.
 */
public final class ProConfigurationUtil {

    private ProConfigurationUtil() {
    }

    /**
     * True when the running host is the Secure (Pro) distribution rather than Liquibase Open Source.
     */
    public static boolean isProDistribution() {
        return LiquibaseUtil.getBuildVersionInfo().toLowerCase().contains("secure");
    }
}
