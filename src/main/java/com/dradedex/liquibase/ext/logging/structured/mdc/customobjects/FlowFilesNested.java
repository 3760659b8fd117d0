/*
 * Groups the nested flow files for a structured-log MDC entry: a count plus a map from number key
 * to NestedFile.
 */
package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.logging.mdc.CustomMdcObject;

/**
 * The flow files that a flow file runs, keyed by their number.
 */
public class FlowFilesNested implements CustomMdcObject {

    /**
     * fileCount is set on its own and is not kept in step with the map's size.
     */
    private int fileCount;

    /**
     * A LinkedHashMap keeps files in the order they were put.
     */
    private Map<String, NestedFile> file = new LinkedHashMap<>();

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public Map<String, NestedFile> getFile() {
        return file;
    }

    public void setFile(Map<String, NestedFile> file) {
        this.file = file;
    }
}
