/*
 * Runs the host drop-all step with every optional object family switched on, so that materialized
 * views, operators, user-defined types and synonyms are all included in what is dropped, and Java
 * sources and classes too when the stored-logic configuration can be loaded. It records each
 * flag's current value, enables all of them, resets the database object factory, and runs the
 * parent step. In a finally block it restores the recorded values and resets the factory again.
 * The stored-logic configuration is found by class name at run time; when that fails, system
 * properties are set instead.
 */
package com.dradedex.liquibase.ext.appdba.appdba;

import com.dradedex.liquibase.ext.appdba.config.AppDBAConfiguration;

import liquibase.command.CommandDefinition;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.core.DropAllCommandStep;
import liquibase.configuration.ConfigurationContainer;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.Scope;
import liquibase.structure.core.DatabaseObjectFactory;

/**
 * Takes the place of the host's drop-all step (CommandOverride) and outranks its order by 10 wherever
 * that step applies. A non-positive order means the step does not apply and is passed through unchanged.
 */
@CommandOverride(override = DropAllCommandStep.class)
public class DropAllAppDBACommand extends DropAllCommandStep {

  @Override
  public int getOrder(CommandDefinition commandDefinition) {
    // Example: a parent order of 1 becomes 11, while 0 or -1 are returned as they are.
    int priority = super.getOrder(commandDefinition);
    if (priority > 0) {
        return priority + 10;
    } else {
        return priority;
    }
  }

  @Override
  public void run(CommandResultsBuilder resultsBuilder) throws Exception {

    // Named only as a string, so no import is needed; any failure in Class.forName, asSubclass or
    // the lookup lands in the catch below and leaves stoloConfig null.
    String storedLogicConfigClassName = "com.dradedex.liquibase.ext.storedlogic.config.StoredLogicConfiguration";

    ConfigurationContainer stoloConfig = null;
    try {
      stoloConfig = LiquibaseConfiguration.getInstance().getConfiguration(Class.forName(storedLogicConfigClassName).asSubclass(ConfigurationContainer.class));
    } catch (Exception e) {
      Scope.getCurrentScope().getLog(DropAllAppDBACommand.class).warning("Could not load stored logic configuration");

      // Fall back to system properties

      System.setProperty("dradedex.liquibase.storedlogic.java_sources.enable", "true");
      System.setProperty("dradedex.liquibase.storedlogic.java_classes.enable", "true");
    }

    // Each flag's value before this run is captured so the finally block can put it back.
    boolean originalMViews = LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).areMViewsEnabled();
    boolean originalOperators = LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).areOperatorsEnabled();
    boolean originalUDTs = LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).areUserDefinedTypesEnabled();
    boolean originalSynonyms = LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).areSynonymsEnabled();
    // These stay false unless the stored-logic configuration loaded; they are the values written
    // back in the finally block.
    Boolean originalJavaSources = Boolean.valueOf(false);
    Boolean originalJavaClasses = Boolean.valueOf(false);

    if (stoloConfig != null) {
      originalJavaSources = (Boolean) stoloConfig.getProperty("java_sources.enable").getValue(Boolean.class);
      originalJavaClasses = (Boolean) stoloConfig.getProperty("java_classes.enable").getValue(Boolean.class);
    }

    // Enabled before the factory reset, so the reset rebuilds the object types with these families
    // included.
    LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).enableMViews(true);
    LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).enableOperators(true);
    LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).enableUserDefinedTypes(true);
    LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).enableSynonyms(true);

    if (stoloConfig != null) {
      stoloConfig.getProperty("java_sources.enable").setValue(Boolean.valueOf(true));
      stoloConfig.getProperty("java_classes.enable").setValue(Boolean.valueOf(true));
    }
    try {
      // Reset factory to include any objects that were previously omitted due to
      // settings

      DatabaseObjectFactory.getInstance().reset();
      // The parent's drop runs while every flag is on; whether it returns or throws, the finally
      // block restores the flags.
      super.run(resultsBuilder);
    } finally {
      // Restore original values

      LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).enableMViews(originalMViews);
      LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).enableOperators(originalOperators);
      LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).enableUserDefinedTypes(originalUDTs);
      LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).enableSynonyms(originalSynonyms);

      try {
        // The configuration is looked up again by name; on any failure here the system properties
        // are set to false instead.
        stoloConfig = LiquibaseConfiguration.getInstance().getConfiguration(Class.forName(storedLogicConfigClassName).asSubclass(ConfigurationContainer.class));

        stoloConfig.getProperty("java_sources.enable").setValue(originalJavaSources);
        stoloConfig.getProperty("java_classes.enable").setValue(originalJavaClasses);
      } catch (Exception ignore) {
        System.setProperty("dradedex.liquibase.storedlogic.java_sources.enable", "false");
        System.setProperty("dradedex.liquibase.storedlogic.java_classes.enable", "false");
      }
      // The second reset makes the factory pick up the restored settings for whatever runs next.
      DatabaseObjectFactory.getInstance().reset();
    }
  }

}
