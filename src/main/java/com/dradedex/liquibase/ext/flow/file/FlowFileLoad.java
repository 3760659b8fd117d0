package com.dradedex.liquibase.ext.flow.file;

import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.resource.Resource;

/**
 * What loading a flow file gave: the file's resource, the flow file, its includes by alias, its
 * global variables as written, and the nested flow files by the stage that runs them.
 */
public class FlowFileLoad {

    public Resource resource;

    public FlowFile flowFile;

    public LinkedHashMap<String, Resource> includes;

    public LinkedHashMap<String, Object> globalVariables;

    public Map<String, String> nestedFlowFiles;
}
