package com.dradedex.liquibase.ext.rules.api;

/**
 * The extension a check comes with: the checks provided with the plug-in, or the MongoDB ones.
 */
public enum Extension {
    PROVIDED,
    MONGO
}
