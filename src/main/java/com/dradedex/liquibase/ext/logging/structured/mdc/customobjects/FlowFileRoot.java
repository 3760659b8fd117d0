package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import com.dradedex.liquibase.ext.flow.file.FlowFileHelper;
import com.dradedex.liquibase.ext.flow.file.FlowFileLoad;
import com.dradedex.liquibase.ext.flow.file.Stage;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import liquibase.logging.mdc.CustomMdcObject;
import liquibase.resource.Resource;

public class FlowFileRoot implements CustomMdcObject {

    /**
     * The end-stage entry carries only this name, with no actions or metadata.
     */
    public static final String END_STAGE = "endStage";

    private String name;

    private String path;

    private Map<String, Object> userMetadata;

    private Stages stages;

    private Includes includedFiles;

    private LinkedHashMap<String, Object> globalVariables;

    private FlowFilesNested flowFilesNested;

    /**
     * Leaves every field null.
     */
    public FlowFileRoot() {
    }

    public FlowFileRoot(String flowFileName, FlowFileLoad flowFileLoad, Map<String, Stage> flowFileStages,
        Stage endStage) {
        setName(flowFileName);
        setPath(getResourcePath(flowFileLoad.resource));
        setUserMetadata(flowFileLoad.flowFile.getUserMetadata());

        //Load stages into a map
        this.stages = new Stages();
        // The counter is an AtomicInteger so the lambda can increment it. It is passed on to
        // addEndStage, so two stages get keys "1" and "2" and the end stage gets "3".
        final AtomicInteger count = new AtomicInteger(1);
        flowFileStages.forEach((stageKey, flowFileStage) -> {
            FlowStage flowStage = createFlowStage(stageKey, flowFileStage);

            this.stages.getStage().put(Integer.toString(count.getAndIncrement()), flowStage);
        });

        //Add the endStage to stage map
        addEndStage(endStage, count);

        //Load includes into a map
        if(flowFileLoad.includes != null) {
            this.includedFiles = new Includes();
            // fileCount is the size of the includes map. The per-file keys below run from 1 up to
            // that size.
            this.includedFiles.setFileCount(flowFileLoad.includes.size());
            final AtomicInteger fileCount = new AtomicInteger(1);
            flowFileLoad.includes.forEach((key, resource) -> {
                IncludeFile file = new IncludeFile();
                file.name = key;
                file.path = getResourcePath(resource);
                this.includedFiles.getFile().put(Integer.toString(fileCount.getAndIncrement()), file);
            });
        }

        //Load global variables
        if(flowFileLoad.globalVariables != null) {
            setGlobalVariables(flowFileLoad.globalVariables);
        }

        loadNestedFlowFiles(flowFileLoad);
    }

    /**
     * Always sets flowFilesNested, so callers never see null here, only a count of 0 when there
     * are no nested files.
     */
    private void loadNestedFlowFiles(FlowFileLoad flowFileLoad) {
        //Add nested flow files if present
        if(flowFileLoad.nestedFlowFiles == null) {
            this.flowFilesNested = new FlowFilesNested();
            this.flowFilesNested.setFileCount(0);
        } else {
            this.flowFilesNested = new FlowFilesNested();
            this.flowFilesNested.setFileCount(flowFileLoad.nestedFlowFiles.size());
            final AtomicInteger fileCount = new AtomicInteger(1);
            flowFileLoad.nestedFlowFiles.forEach((resource, stage) -> {
                NestedFile file = new NestedFile();
                // Each nested-file entry is keyed by the resource name string, and its value is
                // stored as that file's root stage.
                file.name = resource;
                file.rootStage = stage;
                try {
                    // If resolving the resource throws IOException, path stays null. The entry is
                    // still added and the numbering continues.
                    file.path = getResourcePath(FlowFileHelper.determineResource(resource));
                } catch (IOException e) {
                    //Do nothing
                }
                this.flowFilesNested.getFile().put(Integer.toString(fileCount.getAndIncrement()), file);
            });
        }
    }

    private FlowStage createFlowStage(String flowStageName, Stage flowFileStage) {
        FlowStage flowStage = new FlowStage();
        flowStage.setName(flowStageName);
        // A null stage is allowed. It keeps its name, has null metadata and gets no actions or
        // variables.
        flowStage.setUserMetadata(flowFileStage != null ? flowFileStage.getUserMetadata() : null);

        if(flowFileStage != null && flowFileStage.getActions() != null) {
            createFlowAction(flowFileStage, flowStage);
        }
        return flowStage;
    }

    /**
     * Action numbering restarts at 1 for each stage. Stage variables are copied only here, so a
     * stage without actions gets none.
     */
    private void createFlowAction(Stage flowFileStage, FlowStage flowStage) {
        final AtomicInteger actionCount = new AtomicInteger(1);
        flowStage.setStageVars(flowFileStage.getVariables());
        flowFileStage.getActions().forEach((flowFileAction) -> {
            FlowAction action = new FlowAction();

            action.setType(flowFileAction.getType());
            action.setCommand(flowFileAction.getCommand());
            action.setUserMetadata(flowFileAction.getUserMetadata());
            flowStage.addAction(Integer.toString(actionCount.getAndIncrement()), action);
        });
    }

    private void addEndStage(Stage endStage, AtomicInteger stageCount) {
        if(endStage != null) {
            FlowStage endStageFlowStage = new FlowStage();
            endStageFlowStage.setName(END_STAGE);
            this.stages.getStage().put(Integer.toString(stageCount.getAndIncrement()), endStageFlowStage);
        }
    }

    private String getResourcePath(Resource resource) {
        return resource != null ? resource.getUri().toString().replace("file://", "") : null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Stages getStages() {
        return stages;
    }

    public void setStages(Stages stages) {
        this.stages = stages;
    }

    public Includes getIncludedFiles() {
        return includedFiles;
    }

    public void setIncludedFiles(Includes includedFiles) {
        this.includedFiles = includedFiles;
    }

    public Map<String, Object> getGlobalVariables() {
        return globalVariables;
    }

    /**
     * This takes a LinkedHashMap, while the getter returns it as a plain Map.
     */
    public void setGlobalVariables(LinkedHashMap<String, Object> globalVariables) {
        this.globalVariables = globalVariables;
    }

    public FlowFilesNested getFlowFilesNested() {
        return flowFilesNested;
    }

    public void setFlowFilesNested(FlowFilesNested flowFilesNested) {
        this.flowFilesNested = flowFilesNested;
    }

    public Map<String, Object> getUserMetadata() {
        return userMetadata;
    }

    public void setUserMetadata(Map<String, Object> userMetadata) {
        this.userMetadata = userMetadata;
    }
}
