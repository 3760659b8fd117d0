/*
 * Lists the included files for a structured-log MDC entry: a count and a number-keyed map of
 * IncludeFile.
 */
package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.logging.mdc.CustomMdcObject;

/**
 * The files a flow file includes, keyed by their number.
 */
public class Includes implements CustomMdcObject {

    /**
     * fileCount is a separate field and is not derived from the map.
     */
    private int fileCount;

    /**
     * Starts as an empty LinkedHashMap, keeping insertion order.
     */
    private Map<String, IncludeFile> file = new LinkedHashMap<>();

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public Map<String, IncludeFile> getFile() {
        return file;
    }

    public void setFile(Map<String, IncludeFile> file) {
        this.file = file;
    }
}
