/*
 * Resolves a path to a Liquibase Resource and opens streams on it. Absolute paths are tried
 * through the PathHandlerFactory first, falling back to the Scope's resource accessor.
 */
package com.dradedex.liquibase.ext.util;

import java.io.IOException;
import java.io.InputStream;

import liquibase.Scope;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.util.FileUtil;

public class ResourceUtil {

    public static Resource getResource(String path) throws IOException {

        PathHandlerFactory pathHandlerFactory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);
        if (isAbsolute(path)) {
            Resource resource = pathHandlerFactory.getResource(path);
            // An absolute path that does not exist is retried through the resource accessor rather
            // than returned.
            if (resource.exists()) {
                return resource;
            }
        }

        return Scope.getCurrentScope().getResourceAccessor().get(path);
    }

    public static boolean isAbsolute(String path) throws IOException {
        //if the path starts with a protocol of 2+ letters then assume it is absolute.
        if (path.matches("^\\w\\w+:.*")) {
            return true;
        }

        //otherwise we can check FileUtil
        return FileUtil.isAbsolute(path);
    }

    public static InputStream getResourceInputStream(String path) throws IOException {
        Resource resource = getResource(path);
        return getResourceInputStream(resource);
    }

    public static InputStream getResourceInputStream(Resource resource) throws IOException {
        InputStream in = null;
        // Returns null for a missing resource; the caller must close the stream it gets.
        if (resource.exists()) {
            in = resource.openInputStream();
        }

        return in;
    }
}
