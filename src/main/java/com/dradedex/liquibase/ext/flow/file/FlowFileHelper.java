/*
 * Loads flow YAML into FlowFile objects and copies bundled default flow files to disk. load(path,
 * ...) resolves the path through the path handler factory when it is absolute and through
 * ResourceUtil otherwise. It then reads and parses the text into a FlowFileDTO and passes the DTO
 * to load(dto, ...), which builds the FlowFile. That build sets globals first, then variables from
 * included files keyed alias.key, then expands user metadata and each stage in order against the
 * merged variables. Actions are looked up by type in a map of service-located instances that is
 * built once.
 */
package com.dradedex.liquibase.ext.flow.file;

import com.dradedex.liquibase.ext.config.ExtendedLiquibaseCommandLineConfiguration;
import com.dradedex.liquibase.ext.exception.ProStrictFileNotFound;
import com.dradedex.liquibase.ext.flow.action.Action;
import com.dradedex.liquibase.ext.flow.condition.Condition;
import com.dradedex.liquibase.ext.util.ResourceUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.resource.OpenOptions;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.util.CollectionUtil;
import liquibase.util.StreamUtil;
import liquibase.util.StringUtil;

import org.yaml.snakeyaml.Yaml;

public class FlowFileHelper {

    private FlowFileHelper() {
    }
    
    /**
     * Shared parser; every file load sets its skip-missing-properties flag, and that flag stays on
     * this instance until the next call changes it.
     */
    private static final FlowFileYaml ffy = new FlowFileYaml();

	/**
	 * An absolute path that does not exist leaves the stream null, and the null stream becomes a
	 * FileNotFoundException. Empty text raises CommandExecutionException. Any other exception is
	 * wrapped in IOException, while an IOException passes through unchanged.
	 */
	public static FlowFileLoad load(String yamlFilePath, boolean skipMissingProperties, Map<String, Object> inheritedVariables) throws IOException {
		try {
			FlowFileLoad flowFileLoad = new FlowFileLoad();
    		PathHandlerFactory pathHandlerFactory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);
			InputStream inputStream = null;
    		Resource resource = null;
    		if (ResourceUtil.isAbsolute(yamlFilePath)) {
    			resource = pathHandlerFactory.getResource(yamlFilePath);
    			flowFileLoad.resource = resource;
				if (resource.exists()) {
					inputStream = resource.openInputStream();
				}
    		} else {
    			resource = ResourceUtil.getResource(yamlFilePath);
    			flowFileLoad.resource = resource;
    			inputStream = ResourceUtil.getResourceInputStream(resource);
    		}
			try {
				if (inputStream == null) {
					throw new FileNotFoundException(yamlFilePath + " does not exist.");
				}
				ffy.setSkipMissingProperties(skipMissingProperties);
				String contents = StreamUtil.readStreamAsString(inputStream);
				if (StringUtil.isEmpty(contents)) {
					throw new CommandExecutionException(String.format("Flow file %s contents are empty", yamlFilePath));
				}
				FlowFileDTO dto = getFlowFileDTO(contents);
				// The FlowFile is built before include resources are recorded, because
				// addIncludeFiles expands include paths against this flow file's variables.
				flowFileLoad.flowFile = load(dto, inheritedVariables);
				flowFileLoad.flowFile.setDto(dto);
				addIncludeFiles(flowFileLoad, dto, flowFileLoad.flowFile);
				// This is the DTO's own map, not the copy the FlowFile holds.
				flowFileLoad.globalVariables = dto.getGlobalVariables();
				return flowFileLoad;
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	} 

    public static FlowFileDTO getFlowFileDTO(String contents) {
    	return ffy.load(contents);
    }
    
    /**
     * Records the resolved Resource for each include alias on loadDTO.includes and creates that
     * map on first use. Include paths are expanded again against the flow file's merged variables.
     * A not-found resource throws ProStrictFileNotFound only when PRO_STRICT is TRUE; otherwise it
     * is stored as it is.
     */
    private static void addIncludeFiles(FlowFileLoad loadDTO, FlowFileDTO dto, FlowFile flowFile) throws IOException {    	
    	if (dto.getInclude() == null) return;
    	
    	LinkedHashMap<String, String> expandedIncludeFileNames = expandIncludeFileNames(dto, flowFile);
    	if (expandedIncludeFileNames == null) return;
    	
    	for (Entry<String, String> include : dto.getInclude().entrySet()) {
    		String alias = include.getKey();
    		// filePath is null for an alias whose expanded value was not a String, because
    		// convertMap drops such entries.
    		String filePath = expandedIncludeFileNames.get(include.getKey());
			Resource resource = ResourceUtil.getResource(filePath);
    		if ((resource instanceof ResourceAccessor.NotFoundResource) && Boolean.TRUE.equals(ExtendedLiquibaseCommandLineConfiguration.PRO_STRICT.getCurrentValue())) {
    			throw new ProStrictFileNotFound(filePath);
    		}
    		if (loadDTO.includes == null) {
    			loadDTO.includes = new LinkedHashMap<>();
    		}
			loadDTO.includes.put(alias, resource);
    	}
    }

	/**
	 * Uses the same absolute-or-relative resolution as load, but neither opens the resource nor
	 * checks that it exists.
	 */
	public static Resource determineResource(String yamlFilePath) throws IOException {
		PathHandlerFactory pathHandlerFactory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);
		Resource resource = null;
		if (ResourceUtil.isAbsolute(yamlFilePath)) {
			resource = pathHandlerFactory.getResource(yamlFilePath);
		} else {
			resource = ResourceUtil.getResource(yamlFilePath);
		}
		return resource;
	}

    /**
     * Resolves through ResourceUtil even for absolute paths, and rethrows IOException unchecked.
     */
    public static boolean exists(String yamlFilePath) {
		try {
			return ResourceUtil.getResource(yamlFilePath).exists();
		} catch (IOException e) {
			throw new UnexpectedLiquibaseException(e.getMessage(), e);
		}
    }

	/**
	 * Order matters. Globals are set before include names are expanded, so include paths can
	 * reference them. Included variables are set before metadata and stages, so those expansions
	 * can see alias.key values. Globals are copied so the FlowFile does not share the DTO's map.
	 */
	public static FlowFile load(FlowFileDTO dto, Map<String, Object> inheritedVariables) {
		FlowFile flowFile = new FlowFile(inheritedVariables);

		LinkedHashMap<String, Object> globals = new LinkedHashMap<>();
		if (dto.getGlobalVariables() != null) {
			globals.putAll(dto.getGlobalVariables());
		}		
        flowFile.setGlobalVariables(globals);
    
        LinkedHashMap<String, String> expandedFileNamesMap = expandIncludeFileNames(dto, flowFile);
        flowFile.setIncludedVariables(getIncludedVariables(expandedFileNamesMap));
        //Process all Flow User Metadata
        if (dto.getUserMetadata() != null) {
        	Map<String, Object> expandedUserMetadata = FlowVariableExpander.expandVariables(dto.getUserMetadata(), flowFile.getAllVariables());
        	expandedUserMetadata.forEach(flowFile::addUserMetadata);
        }

        //Process all Stages in order and resolve any templating variables if possible 
        if (dto.getStages() != null) {		    	    		
	    	for (Entry<String, StageDTO> stageDTOEntry : dto.getStages().entrySet()) {
	    		processStage(stageDTOEntry, flowFile);
	    	}
        }
        
        // The end stage is expanded with the merged file variables only, because this overload
        // does not add any stage's own variables.
        flowFile.setEndStage(processStage(dto.getEndStage(), flowFile.getAllVariables()));
        
        return flowFile;
    }

    /**
     * Returns null when there are no includes, and getIncludedVariables passes that null through
     * as a null variable layer. The cast relies on the expander returning a LinkedHashMap.
     */
    private static LinkedHashMap<String, String> expandIncludeFileNames(FlowFileDTO dto, FlowFile flowFile) {
        if (dto.getInclude() == null) return null;
        
        LinkedHashMap<String, Object> objectMap = new LinkedHashMap<>(dto.getInclude());
        LinkedHashMap<String, Object> expandedFileNames = (LinkedHashMap<String, Object>) FlowVariableExpander.expandVariables(objectMap, flowFile.getAllVariables());
        return (LinkedHashMap<String, String>) convertMap(expandedFileNames);
    }
    
    /**
     * Keeps only String values, in insertion order: {a="x.yml", b=5} becomes {a="x.yml"}.
     */
    private static Map<String, String> convertMap(Map<String, Object> objectMap) {
    	Map<String, String> newMap = new LinkedHashMap<>();
    	for (Entry<String, Object> entry : objectMap.entrySet()) {
    		if(entry.getValue() instanceof String) {
    			newMap.put(entry.getKey(), (String)entry.getValue());
    		}
    	}
    	return newMap;
    }

    /**
     * Prefixes each included file's top-level keys with its alias, so alias "db" and a file
     * containing url: x give "db.url" -> x. A missing, empty or unparsable file is reported to the
     * UI and the log and then skipped, and the remaining includes still load. A later include
     * overwrites an earlier one on an equal prefixed key.
     */
    private static LinkedHashMap<String, Object> getIncludedVariables(LinkedHashMap<String, String> includes) {
    	if (includes == null) return null;
    	
    	LinkedHashMap<String, Object> includedVariables = new LinkedHashMap<>();
        Yaml yaml = new Yaml();

        for (Entry<String, String> include : includes.entrySet()) {
	        try {
	            String alias = include.getKey();
	            String filePath = include.getValue();
	            if (!exists(filePath)) {
	            	throw new FileNotFoundException("Included file not found " + filePath);
	            }
	            Resource resource = ResourceUtil.getResource(filePath);
	            String contents = StreamUtil.readStreamAsString(resource.openInputStream());
				if (StringUtil.isEmpty(contents)) {
					throw new CommandExecutionException("Included file "+filePath+" is empty");
				}
				
	            // A file whose top level is not a mapping fails here or on entrySet, and the catch
	            // below reports it like any other error.
	            Map<String, Object> load = yaml.load(contents);
	            for (Entry<String, Object> includedVariable : load.entrySet()) {
	                Object value = includedVariable.getValue();
	                String key = includedVariable.getKey();
	                includedVariables.put(alias + "." + key, value);
	            }
	            
	        } catch(Exception e) {
				String errorMessage = String.format("Error during setup: %s", e.getMessage());
				Scope.getCurrentScope().getUI().sendMessage(errorMessage);
				Scope.getCurrentScope().getLog(FlowFileHelper.class).severe(errorMessage, e);
	        }
        }

        return includedVariables;
    }

	public static String createDefaultFlowFile(String defaultFlowFile) throws IOException {
		// Writes the bundled file under the same name it has on the classpath.
		return createDefaultFlowFile(defaultFlowFile, defaultFlowFile);
	}

	/**
	 * Refuses to overwrite: an existing destination throws IOException before the template is
	 * read. The template comes from the classpath under liquibase/flow/ and is written with
	 * getBytes(), which uses the platform default charset.
	 */
	public static String createDefaultFlowFile(String flowFileName, String destinationFilename) throws IOException {
		PathHandlerFactory pathHandlerFactory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);
		Resource file = pathHandlerFactory.getResource(destinationFilename);
		if (file.exists()) {
			throw new IOException("The specified file " + destinationFilename + " already exists.");
		}
		try (InputStream src = FlowFileHelper.class.getClassLoader().getResourceAsStream("liquibase/flow/"+flowFileName)) {
			if (src == null) {
				throw new FileNotFoundException("Flow file " + flowFileName + " provided by Liquibase cannot be located.");
			}
			String flowFileAsString = StreamUtil.readStreamAsString(src);
			try (OutputStream dest = pathHandlerFactory.createResource(destinationFilename)) {
				dest.write(flowFileAsString.getBytes());
			}
		}
		return destinationFilename;
	}

	/**
	 * Here destinationFilePath names a folder; the file is resolved inside it under flowFileName.
	 * The existence check runs only after the template has been read.
	 */
	public static String createDefaultFlowFileAtPath(String flowFileName, String destinationFilePath) throws IOException {
		PathHandlerFactory pathHandlerFactory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);
		try (InputStream src = FlowFileHelper.class.getClassLoader().getResourceAsStream("liquibase/flow/"+flowFileName)) {
			if (src == null) {
				throw new FileNotFoundException("Flow file " + flowFileName + " provided by Liquibase cannot be located.");
			}
			String flowFileAsString = StreamUtil.readStreamAsString(src);
			// Join the path and flow file name. Returns the path to the newly created flow file.
			Resource folder = pathHandlerFactory.getResource(destinationFilePath);
			Resource file = folder.resolve(flowFileName);
			if (file.exists()) {
				throw new IOException("The specified file " +file.getPath()+" already exists.");
			}
			try (OutputStream dest = file.openOutputStream(new OpenOptions())) {
				dest.write(flowFileAsString.getBytes());
			}
			// Ensure the file path ends with the file name.
			if (destinationFilePath.endsWith("/")) {
				return destinationFilePath + flowFileName;
			} else {
				return destinationFilePath + "/" + flowFileName;
			}
		}
	}
	
	/**
	 * A null DTO returns null, which keeps a missing end stage null. Actions keep their YAML
	 * order. Global args, the condition and user metadata are expanded against variables, while
	 * stage variables are copied in unexpanded.
	 */
	private static Stage processStage(StageDTO stageDTO, LinkedHashMap<String, Object> variables) {
		if (stageDTO == null) return null;
		
		Stage newStage = new Stage();
		
		//Add all Actions for a Stage in order
		for (Map<String, Object> action : CollectionUtil.createIfNull(stageDTO.getActions())) {
			newStage.getActions()
					.add(generateAction(action, variables));
		}
		
		//Stage's global arguments
		//Calculate global arguments: Expand the templated variables
		newStage.setGlobalArgs(FlowVariableExpander.expandVariables(stageDTO.getGlobalArgs(), variables));
		
		//Stage's condition
		if (StringUtil.isNotEmpty(stageDTO.getCondition())) {
			newStage.setCondition(Condition.fromString(stageDTO.getCondition(), variables));
		}
		
		//Stage's UserMetadata
		if (stageDTO.getUserMetadata() != null) {
			Map<String, Object> expandedUserMetadata = FlowVariableExpander.expandVariables(stageDTO.getUserMetadata(), variables);
			expandedUserMetadata.forEach(newStage::addUserMetadata);
		}
		
		//Include the stage variables in the Stage unexpanded
		newStage.getVariables().putAll(stageDTO.getStageVariables());
		
		return newStage;
	}
	
	/**
	 * Each stage starts from a fresh merged-variables map plus its own stage variables, so one
	 * stage's variables never reach another stage's expansion. Stage variables override file
	 * variables on equal keys. The stage is stored under its YAML key.
	 */
	private static void processStage(Entry<String, StageDTO> stageDTOEntry, FlowFile flowFile) {
        LinkedHashMap<String, Object> variables = flowFile.getAllVariables();
		StageDTO stageDTO = stageDTOEntry.getValue();
		
        //Let's add Stage level variables from our DTO object to our list
        if (stageDTO != null) {
        	Map<String, Object> stageVariables = stageDTO.getStageVariables();
        	if (variables != null && stageVariables != null) {
        		variables.putAll(stageVariables);
        	}
        }

		Stage newStage = processStage(stageDTO, variables);
        
    	String stageName = stageDTOEntry.getKey();
    	flowFile.getStages().put(stageName, newStage);
	}

	/**
	 * Generates the Action based on a DTO map representing the action yaml in a flow file.
	 * Resolves any templated variables that it is able to do at this point.
	 * 
	 * @param actionMap - A Map object from a DTO based on yaml representing an action
	 * @param variables - Variables that can be used for resolving templating variables if possible
	 * @return An Action object resolved at this time
	 */
	private static Action generateAction(Map<String, Object> actionMap, Map<String, Object> variables) {
		// A missing or empty "type" falls back to "liquibase"; a value that is not a String fails
		// the cast.
		String type = actionMap.containsKey("type") ? (String)actionMap.get("type") : "liquibase";
		if (StringUtil.isEmpty(type)) {
			type = "liquibase";
		}
		Action action = findAction(type);
		if (action == null) {
			throw new UnexpectedLiquibaseException("Unable to locate action '"+type+"'");
		}
		
		// Shell-command expansion applies only to the variables given to fromAction; setCondition
		// receives the original map.
		Map<String, Object> expandedVariables = FlowVariableExpander.execShellCommandsToExpand(variables);
		
		Action generatedAction = action.fromAction(actionMap, expandedVariables);
		generatedAction.setCondition(actionMap, variables);
		
		return generatedAction;
	}

    private static Action findAction(String type) {
    	return findAllActions().get(type);
    }
	
    /**
     * Built once at class initialization from the scope that is current at that moment.
     * Collectors.toMap throws IllegalStateException if two Action instances report the same type.
     */
    private final static Map<String, Action> cachedActions = Scope
        .getCurrentScope()
        .getServiceLocator()
        .findInstances(Action.class)
        .stream()
        .collect(Collectors.toMap(
            Action::getType,
            action -> action
        ));
    private static Map<String, Action> findAllActions() {
    	return cachedActions;
    }
    
}
