package com.dradedex.liquibase.ext.appdba.appdba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import com.dradedex.liquibase.ext.appdba.config.AppDBAConfiguration;
import liquibase.command.CommandScope;
import liquibase.command.CommandStep;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.configuration.core.DeprecatedConfigurationValueProvider;
import org.junit.jupiter.api.Test;

class DropAllAppDBACommandTest {

    static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

    @Test
    void dropAllRunsThroughTheAppdbaStepAndPutsTheSettingsBack() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "postgres", "")) {
            c.createStatement().execute("DROP SCHEMA IF EXISTS appdba_dropall CASCADE; CREATE SCHEMA appdba_dropall;"
                    + " CREATE TABLE appdba_dropall.t (id int); CREATE VIEW appdba_dropall.v AS SELECT id FROM appdba_dropall.t;"
                    + " CREATE SEQUENCE appdba_dropall.s");
            AppDBAConfiguration config = LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class);
            config.enableSynonyms(true);
            try {
                CommandScope dropAll = new CommandScope("dropAll").addArgumentValue("url", URL)
                        .addArgumentValue("username", "postgres").addArgumentValue("schemas", "appdba_dropall");
                List<CommandStep> pipeline = dropAll.getCommand().getPipeline();
                assertInstanceOf(DropAllAppDBACommand.class, pipeline.get(pipeline.size() - 1));
                dropAll.execute();
                assertTrue(config.areSynonymsEnabled());
                assertFalse(config.areMViewsEnabled() || config.areOperatorsEnabled() || config.areUserDefinedTypesEnabled());
            } finally {
                DeprecatedConfigurationValueProvider.clearData();
            }
            ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM pg_class c JOIN pg_namespace n"
                    + " ON n.oid = c.relnamespace WHERE n.nspname = 'appdba_dropall'");
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }
}
