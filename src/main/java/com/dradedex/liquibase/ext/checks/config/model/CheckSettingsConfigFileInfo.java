package com.dradedex.liquibase.ext.checks.config.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The settings file a rule entry was read from, and whether it came through a checks package.
 */
@Getter
@AllArgsConstructor
public class CheckSettingsConfigFileInfo {
    private final boolean loadedFromPackageFile;
    private final String filename;
}
