package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfigurationValueObfuscator;
import liquibase.configuration.ConfiguredValue;

/**
 * The license key setting, given as liquibase.licenseKey in the defaults file, --license-key on the
 * command line or LIQUIBASE_LICENSE_KEY in the environment.
 */
public class LiquibaseLabsConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<String> LICENSE_KEY;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase");
        LICENSE_KEY = builder.define("licenseKey", String.class)
                .setDescription("Liquibase license key")
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .build();
    }

    public static ConfiguredValue<String> getLicenseKey() {
        return LICENSE_KEY.getCurrentConfiguredValue();
    }
}
