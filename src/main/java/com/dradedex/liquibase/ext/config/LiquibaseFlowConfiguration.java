package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Settings of the flow command. Loaded automatically by Liquibase.
 */
public class LiquibaseFlowConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<Boolean> FLOW_VERBOSE_TO_STRING;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.flow");
        // Flow objects print all their fields only while this is true; FlowFile.dumpFlowFile sets
        // it in a child scope.
        FLOW_VERBOSE_TO_STRING = builder
                .define("verboseToString", Boolean.class)
                .setDescription("Show flow file actions with all their fields")
                .setDefaultValue(false)
                .setHidden(true)
                .build();
    }
}
