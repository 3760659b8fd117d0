package com.dradedex.liquibase.ext.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import liquibase.Scope;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.resource.PathHandlerFactory;

import org.junit.jupiter.api.Test;

class S3PathHandlerJarExistenceCheckTest {

    @Test
    void anS3PathWithoutTheExtensionFailsAndOtherPathsPass() throws Exception {
        PathHandlerFactory factory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);
        UnexpectedLiquibaseException e = assertThrows(UnexpectedLiquibaseException.class,
                () -> factory.getResource("s3://logging-bucket/changelog.sql"));
        assertEquals("The AWS s3 extension JAR is not available on the classpath", e.getMessage());
        assertTrue(!factory.getResource("target/logging-no-such-file.sql").exists());
    }
}
