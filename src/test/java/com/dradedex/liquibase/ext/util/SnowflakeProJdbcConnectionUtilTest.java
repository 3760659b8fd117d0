package com.dradedex.liquibase.ext.util;

import liquibase.Scope;
import liquibase.exception.DatabaseException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;

class SnowflakeProJdbcConnectionUtilTest {

    private static PrivateKey withKeyPath(String path) throws Exception {
        return Scope.child(Collections.singletonMap("liquibase.snowflakeAuthPrivateKeyPath", path),
                SnowflakeProJdbcConnectionUtil::getPrivateKey);
    }

    @Test
    void readsAnUnencryptedPkcs8KeyNamedBySetting(@TempDir Path dir) throws Exception {
        PrivateKey key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        Path pem = dir.resolve("key.p8");
        Files.writeString(pem, "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(key.getEncoded()) + "\n-----END PRIVATE KEY-----\n");

        assertArrayEquals(key.getEncoded(), withKeyPath(pem.toString()).getEncoded());
    }

    @Test
    void missingSettingOrFileIsReported(@TempDir Path dir) {
        DatabaseException unset = assertThrows(DatabaseException.class, SnowflakeProJdbcConnectionUtil::getPrivateKey);
        assertTrue(unset.getMessage().contains("'snowflake-auth-private-key-path' configuration is required"));

        DatabaseException absent = assertThrows(DatabaseException.class, () -> withKeyPath(dir.resolve("none.p8").toString()));
        assertTrue(absent.getMessage().startsWith("No files found with specified path"));
    }
}
