/*
 * Loads the private key for Snowflake key-pair authentication from the PEM file named in
 * configuration. getPrivateKey checks that the path is set and the file exists, then parses the
 * PEM. It decrypts an encrypted PKCS#8 block with the configured passphrase and converts the key
 * through the Bouncy Castle provider. throwIfNotPresent turns each missing value into a
 * DatabaseException with a message naming the setting to fix.
 */
package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.config.LiquibaseSnowflakeConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.Security;

import liquibase.exception.DatabaseException;

import net.snowflake.client.jdbc.internal.org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import net.snowflake.client.jdbc.internal.org.bouncycastle.jce.provider.BouncyCastleProvider;
import net.snowflake.client.jdbc.internal.org.bouncycastle.openssl.PEMParser;
import net.snowflake.client.jdbc.internal.org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import net.snowflake.client.jdbc.internal.org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import net.snowflake.client.jdbc.internal.org.bouncycastle.operator.InputDecryptorProvider;
import net.snowflake.client.jdbc.internal.org.bouncycastle.operator.OperatorCreationException;
import net.snowflake.client.jdbc.internal.org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import net.snowflake.client.jdbc.internal.org.bouncycastle.pkcs.PKCSException;

public class SnowflakeProJdbcConnectionUtil {

    private SnowflakeProJdbcConnectionUtil() {

    }
    public static PrivateKey getPrivateKey() throws DatabaseException {
        String privateKeyFilePath = LiquibaseSnowflakeConfiguration.PRIVATE_KEY_FILE_PATH.getCurrentValue();

        throwIfNotPresent(privateKeyFilePath, "For the PKI authentication type the 'snowflake-auth-private-key-path'"
                + " configuration is required. Please specify the path to a valid Private Key file."
        );

        File privateKey = Paths.get(privateKeyFilePath).toFile();

        if (!privateKey.exists()) {
            // Passing null makes throwIfNotPresent throw unconditionally, so a missing file stops
            // here with its path in the message.
            throwIfNotPresent(null, String.format("No files found with specified path '%s'. ", privateKeyFilePath)
                    + "Please verify 'snowflake-auth-private-key-path' configuration."
            );
        }

        PrivateKeyInfo privateKeyInfo = null;
        // Registers the provider that the converter later selects by the name "BC".
        // Security.addProvider leaves the list unchanged if a provider with that name is already
        // installed.
        Security.addProvider(new BouncyCastleProvider());
        try (PEMParser pemParser = new PEMParser(new FileReader(privateKey))) {
            Object pemObject = pemParser.readObject();

            // An encrypted PKCS#8 block needs the passphrase setting, while a plain PrivateKeyInfo
            // is used as it is.
            if (pemObject instanceof PKCS8EncryptedPrivateKeyInfo) {
                PKCS8EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = (PKCS8EncryptedPrivateKeyInfo) pemObject;
                String passphrase = LiquibaseSnowflakeConfiguration.PRIVATE_KEY_FILE_PASSPHRASE.getCurrentValue();

                throwIfNotPresent(passphrase, "Used Private key is encrypted with a passphrase."
                    + " Please provide one in the 'snowflake-auth-private-key-passphrase' configuration"
                );

                InputDecryptorProvider pkcs8Prov =
                        new JceOpenSSLPKCS8DecryptorProviderBuilder().build(passphrase.toCharArray());

                throwIfNotPresent(pkcs8Prov, "Wrong passphrase. Please provide correct passphrase in the"
                        + " 'snowflake-auth-private-key-passphrase' configuration"
                );

                privateKeyInfo = encryptedPrivateKeyInfo.decryptPrivateKeyInfo(pkcs8Prov);
            } else if (pemObject instanceof PrivateKeyInfo) {
                privateKeyInfo = (PrivateKeyInfo) pemObject;
            }

            JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");

            return converter.getPrivateKey(privateKeyInfo);
        } catch (IOException | OperatorCreationException | PKCSException e) {
            throw new DatabaseException(
                    "Unable to process private key with current configuration."
                    + " Please check 'snowflake-auth-private-key-path', 'snowflake-auth-private-key-passphrase'"
                    + " and Private Key validity", e
            );
        }
    }

    /**
     * Used as a guard: null throws a DatabaseException with the given message, and any other value
     * returns normally.
     */
    public static void throwIfNotPresent(Object config, String errorMessage) throws DatabaseException {
        if (config == null) {
            throw new DatabaseException(errorMessage);
        }
    }
}
