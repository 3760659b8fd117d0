package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.command.ScriptCommandStep;
import com.dradedex.liquibase.ext.command.checks.CustomScriptArguments;

import java.io.IOException;

import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.resource.SearchPathResourceAccessor;

public class CustomScriptUtil {

    /**
     * Returns the Resource for the given script file based on the configured
     * CustomScriptArguments and commandScope.
     * <p>
     * Uses the SearchPathResourceAccessor, if script paths have been configured,
     * to resolve the resource. Otherwise delegates to the default resource accessor.
     *
     * @param scriptName  the scriptFile value for the script whose Resource is to be retrieved
     * @param commandScope the command scope
     * @return the Resource located at the given scriptFile
     * @throws IOException if an error occurs while accessing the Resource
     */

    public static Resource getScriptResource(String scriptName, CommandScope commandScope) throws IOException {
        CustomScriptArguments customScriptArguments = getCustomScriptArguments(commandScope);
        return getResource(scriptName, customScriptArguments);
    }

    /**
     * Finds the CustomScriptArguments used by the current scope, falling back
     * to retrieving them from the given commandScope's dependencies.
     *
     * @param commandScope the command scope
     * @return the configured CustomScriptArguments, or null
     */
    public static CustomScriptArguments getCustomScriptArguments(CommandScope commandScope) {
        // A value set in the current scope takes precedence over the command's dependency. A null
        // commandScope is allowed and then yields null when the scope has no value.
        CustomScriptArguments customScriptArguments = Scope.getCurrentScope().get("customScriptArguments", CustomScriptArguments.class);
        if (customScriptArguments == null && commandScope != null) {
            customScriptArguments = (CustomScriptArguments) commandScope.getDependency(CustomScriptArguments.class);
        }
        return customScriptArguments;
    }

    /**
     * With no arguments, or no path list, the scope's resource accessor is used unchanged.
     */
    private static Resource getResource(String scriptName, CustomScriptArguments customScriptArguments) throws IOException {
        ResourceAccessor accessor;
        String scriptPathList = customScriptArguments == null ? null : customScriptArguments.getPathList();

        if (scriptPathList != null) {
            Scope.getCurrentScope().getLog(ScriptCommandStep.class).info(String.format("Using script path(s): '%s'", scriptPathList));
            // Configured script paths are searched, with the scope's resource accessor passed as
            // the parent accessor.
            accessor = new SearchPathResourceAccessor(scriptPathList, Scope.getCurrentScope().getResourceAccessor());
        } else {
            Scope.getCurrentScope().getLog(ScriptCommandStep.class).info("No script path found. Using configured resource accessors.");
            accessor = Scope.getCurrentScope().getResourceAccessor();
        }

        Resource scriptResource = accessor.get(scriptName);

        // A missing script only logs a warning. The non-existent Resource is still returned, so
        // callers must check exists() themselves.
        if (!scriptResource.exists()) {
            String message = String.format("Unable to locate script '%s'", scriptName);
            if (scriptPathList != null) {
                message = String.format("%s in scripts paths '%s'", message, scriptPathList);
            }
            Scope.getCurrentScope().getLog(ScriptCommandStep.class).warning(message);
        }

        return scriptResource;
    }

}
