/*
 * Holds one parsed flow definition: named stages in order, an optional end stage, flow-level user
 * metadata, the DTO it was built from, and three layers of variables. getAllVariables merges those
 * layers into a fresh map. In that map included values override globals, and globals override
 * inherited ones. dumpFlowFile logs the multi-line reflective rendering of the object inside a
 * child scope that turns on the verbose-to-string setting.
 */
package com.dradedex.liquibase.ext.flow.file;

import com.dradedex.liquibase.ext.config.LiquibaseFlowConfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.Scope;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class FlowFile {
	/**
	 * Variables passed in by the caller; the lowest-precedence layer in getAllVariables. This may
	 * be null if the constructor receives null, and getAllVariables allows for that.
	 */
	private Map<String, Object> inheritedVariables = new HashMap<>();
	private LinkedHashMap<String, Stage> stages = new LinkedHashMap<>();
	private Stage endStage;
	private LinkedHashMap<String, Object> globalVariables = new LinkedHashMap<>();
	private LinkedHashMap<String, Object> includedVariables = new LinkedHashMap<>();
	private final Map<String, Object> userMetadata = new HashMap<>();
	private FlowFileDTO dto;
	
    public FlowFile() {

    }
    
    public FlowFile(Map<String, Object> inheritedVariables) {
        // Stores the caller's map itself rather than a copy, so later changes by the caller show
        // up in getAllVariables.
        this.inheritedVariables = inheritedVariables;
    }

	public FlowFileDTO getDto() {
		return dto;
	}

	public void setDto(FlowFileDTO dto) {
		this.dto = dto;
	}

	public void addUserMetadata(String key, Object value) {
		userMetadata.put(key, value);
	}

	public Map<String, Object> getUserMetadata() {
		// A read-only view; entries can only be added through addUserMetadata.
		return Collections.unmodifiableMap(userMetadata);
	}

	public LinkedHashMap<String, Stage> getStages() {
		// Returns the live map, so FlowFileHelper adds stages to it directly.
		return stages;
	}

	public void setStages(LinkedHashMap<String, Stage> stages) {
		this.stages = stages;
	}
	
	public Stage getEndStage() {
		return endStage;
	}

	public void setEndStage(Stage endStage) {
		this.endStage = endStage;
	}

	public void setGlobalVariables(LinkedHashMap<String, Object> globalVariables) {
		this.globalVariables = globalVariables;
	}

	public void setIncludedVariables(LinkedHashMap<String, Object> includedVariables) {
		this.includedVariables = includedVariables;
	}
	
	/**
	 * Builds a new map on every call, so changing the result never touches this object. Later
	 * putAll calls win on duplicate keys: inherited {a=1}, global {a=2} and included {a=3} give
	 * a=3. Null layers are skipped.
	 */
	public LinkedHashMap<String, Object> getAllVariables() {
		LinkedHashMap<String, Object> variables = this.inheritedVariables != null ? new LinkedHashMap<>(this.inheritedVariables) : new LinkedHashMap<>();
		if (this.globalVariables != null) {
			variables.putAll(this.globalVariables);
		}
		if (this.includedVariables != null) {
			variables.putAll(includedVariables);
		}
		return variables;
	}

	public static void dumpFlowFile(FlowFile flowFile) throws Exception {
		// The verbose setting holds only inside this child scope and is dropped once the log call
		// returns.
		Scope.child(LiquibaseFlowConfiguration.FLOW_VERBOSE_TO_STRING.getKey(), true, () -> {
			Scope.getCurrentScope()
					.getLog(FlowFile.class)
					.info(flowFile.toString());
		});
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
