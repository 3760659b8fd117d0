package com.dradedex.liquibase.ext.resource;

import java.io.IOException;
import java.io.OutputStream;

import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.resource.AbstractPathHandler;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;

/**
 * This class is used to check if the AWS s3 extension JAR is available on the classpath.
 * If the AWS s3 extension JAR is not available, it will throw an exception on any path starting with s3://.
 * Otherwise, it will return -1 and allow the s3 path requests to continue.
 */
public class S3PathHandlerJarExistenceCheck extends AbstractPathHandler {

    public static final String AWS_INVALID_CREDENTIALS_ERROR_MESSAGE =
            "The AWS S3 extension JAR was found on the classpath, but there is a configuration issue. Please set your default AWS Region, and any other ACCESS or SECRET keys as described in the AWS documentation.";

    @Override
    public int getPriority(String root) {
        if ((root != null) && root.toLowerCase().startsWith("s3://")) {
            try {
                // The class is looked up by name, so this code has no compile-time dependency on
                // the extension.
                Class.forName("liquibase.resource.s3.S3PathHandler");
            } catch (ClassNotFoundException cnfe) {
                throw new UnexpectedLiquibaseException("The AWS s3 extension JAR is not available on the classpath");
            } catch (NoClassDefFoundError ncdfe) {
                throw new UnexpectedLiquibaseException(AWS_INVALID_CREDENTIALS_ERROR_MESSAGE);
            }
        }
        // This handler never claims a root. It only fails fast for s3 paths when the extension is
        // unusable.
        return -1;
    }

    @Override
    public ResourceAccessor getResourceAccessor(String root) throws IOException {
        // These operations throw because this handler never claims a root.
        throw new UnexpectedLiquibaseException("ProPathHandler.getResourceAccessor is not implemented");
    }

    @Override
    public Resource getResource(String path) throws IOException {
        throw new UnexpectedLiquibaseException("ProPathHandler.getResource is not implemented");
    }

    @Override
    public OutputStream createResource(String path) throws IOException {
        throw new UnexpectedLiquibaseException("ProPathHandler.createResource is not implemented");
    }

}
