package com.dradedex.liquibase.ext.checks.config.model;

import com.dradedex.liquibase.ext.rules.api.SeverityEnum;

import java.util.UUID;

/**
 * A basic check that is not configurable.
 */
public class BasicRule extends AbstractConfigurableRule {

    public BasicRule(boolean enabled, SeverityEnum severity, UUID id, String shortName, String name, String description, CheckSettingsConfigFileInfo fileInfo) {
        super(enabled, severity, id, shortName, name, description, fileInfo);
    }

    /**
     * Leaves enabled false and every other field null until set through setters.
     */
    public BasicRule() {}
}
