package com.dradedex.liquibase.ext.checks.config.model;

public class CheckPackagesConfig extends CheckSettingsConfig {

    @Override
    public String toYaml() {
        // Always throws, because this configuration cannot be written out as YAML.
        throw new UnsupportedOperationException();
    }
}
