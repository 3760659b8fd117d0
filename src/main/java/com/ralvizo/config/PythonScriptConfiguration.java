/*
 * Declares a single string setting, executablePath, under the liquibase.script.python namespace.
 * It is built once in a static initializer and exposed as a constant that the Python executor
 * reads.
 */
package com.ralvizo.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

public class PythonScriptConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<String> EXECUTABLE_PATH;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.script.python");

        EXECUTABLE_PATH = builder.define("executablePath", String.class)
                .setDescription("Path to a Python executable associated with a virtual environment")
                .build();
    }

}
