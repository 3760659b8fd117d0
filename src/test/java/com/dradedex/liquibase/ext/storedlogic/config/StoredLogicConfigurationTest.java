package com.dradedex.liquibase.ext.storedlogic.config;

import java.util.List;

import liquibase.Scope;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.structure.core.Schema;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StoredLogicConfigurationTest {

    @Test
    void settingsGiveDefaultsAndTypedValues() throws Exception {
        StoredLogicConfiguration unset = LiquibaseConfiguration.getInstance().getConfiguration(StoredLogicConfiguration.class);
        assertFalse(unset.areJavaClassesEnabled());
        assertFalse(unset.areJavaSourcesEnabled());
        assertNull(unset.getStoredLogicToExclude());
        assertNull(Config.getInstance().getFilePath(null, "trigger"));

        System.setProperty("dradedex.liquibase.storedlogic.java_classes.enable", "true");
        System.setProperty("dradedex.liquibase.storedlogic.exclude", "Trigger,Function");
        System.setProperty("dradedex.liquibase.storedlogic.path", "out");
        try {
            StoredLogicConfiguration set = LiquibaseConfiguration.getInstance().getConfiguration(StoredLogicConfiguration.class);
            assertTrue(set.areJavaClassesEnabled());
            assertEquals(List.of("Trigger", "Function"), set.getStoredLogicToExclude());
            assertEquals("out/trigger", Config.getInstance().getFilePath(new Schema("c", "s"), "trigger"));
        } finally {
            System.clearProperty("dradedex.liquibase.storedlogic.java_classes.enable");
            System.clearProperty("dradedex.liquibase.storedlogic.exclude");
            System.clearProperty("dradedex.liquibase.storedlogic.path");
        }
    }
}
