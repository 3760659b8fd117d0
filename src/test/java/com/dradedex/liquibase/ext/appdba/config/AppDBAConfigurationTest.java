package com.dradedex.liquibase.ext.appdba.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import liquibase.Scope;
import liquibase.configuration.LiquibaseConfiguration;
import org.junit.jupiter.api.Test;

class AppDBAConfigurationTest {

    @Test
    void gettersGiveTheRegisteredDefaultsAndConvertTextValues() throws Exception {
        AppDBAConfiguration config = LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class);
        assertFalse(config.areStorageOptionsEnabled());
        assertTrue(config.getDropPublicSynonyms());
        assertEquals(0L, config.getScriptExecutionTimeout());
        assertEquals("all", config.getStorageOptionScope());

        Scope.child(Map.of("dradedex.liquibase.appdba.storageoptions.enable", "true",
                "dradedex.liquibase.appdba.scriptExecutionTimeout", "30",
                "dradedex.liquibase.appdba.mviews.enable", "true"), () -> {
            assertTrue(config.areStorageOptionsEnabled());
            assertEquals(30L, config.getScriptExecutionTimeout());
            assertTrue(config.areMViewsEnabled());
            assertFalse(config.areOperatorsEnabled());
        });
    }
}
