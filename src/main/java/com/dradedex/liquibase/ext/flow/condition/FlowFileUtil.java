/*
 * Answers exists(...) calls in conditions, where the one-argument form passes relativePath true.
 * With relativePath false the path goes through the current scope's resource accessor; otherwise
 * it is checked on the local file system with java.io.File.
 */
package com.dradedex.liquibase.ext.flow.condition;

import java.io.File;
import java.io.IOException;

import liquibase.Scope;
import liquibase.resource.ResourceAccessor;

public class FlowFileUtil {

    public static boolean exists(String filePath) throws IOException {
        return exists(filePath, true);
    }

    public static boolean exists(String filePath, boolean relativePath) throws IOException {
        ResourceAccessor resourceAccessor =  Scope.getCurrentScope().getResourceAccessor();
        if (!relativePath) {
            return resourceAccessor.get(filePath).exists();
        }
        return new File(filePath).exists();
    }
}
