/*
 * Defines two string settings for Snowflake key-pair login under the liquibase namespace, read
 * through their static fields. Neither has a default, so both stay unset unless they are supplied.
 */
package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfigurationValueObfuscator;

/**
 * The private key settings of Snowflake's key-pair authentication, given on the command line as
 * --snowflake-auth-private-key-path and --snowflake-auth-private-key-passphrase.
 */
public class LiquibaseSnowflakeConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<String> PRIVATE_KEY_FILE_PATH;
    public static final ConfigurationDefinition<String> PRIVATE_KEY_FILE_PASSPHRASE;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase");
        // No default is set, so an unsupplied path reads as null.
        PRIVATE_KEY_FILE_PATH = builder.define("snowflakeAuthPrivateKeyPath", String.class)
                .setDescription("Path to the PKCS#8 PEM private key file for Snowflake key-pair authentication")
                .build();
        PRIVATE_KEY_FILE_PASSPHRASE = builder.define("snowflakeAuthPrivateKeyPassphrase", String.class)
                .setDescription("Passphrase of an encrypted Snowflake private key file")
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .build();
    }
}
