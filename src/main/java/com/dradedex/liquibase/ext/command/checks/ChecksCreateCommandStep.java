/*
 * Implements the "checks create" command, which bundles checks settings files into a named package
 * inside a checks-package YAML file. run resolves the comma-separated content paths to resources
 * first, then either loads the existing package file and merges into it, or creates a new file
 * holding just this package. buildPackage does the merge and YAML output, and the result is
 * written as UTF-8 before a success message is shown. One static YAML helper handles both loading
 * and dumping.
 */
package com.dradedex.liquibase.ext.command.checks;

import com.dradedex.liquibase.ext.checks.config.CheckSettingsConfigYaml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.exception.CommandExecutionException;
import liquibase.logging.Logger;
import liquibase.resource.OpenOptions;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.util.CollectionUtil;
import liquibase.util.StringUtil;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.nodes.Tag;

public class ChecksCreateCommandStep extends AbstractChecksCommandStep {
    private static final String[] COMMAND_NAME = { "checks", "create" };
    public static final CommandArgumentDefinition<String> PACKAGE_FILE;
    public static final CommandArgumentDefinition<String> PACKAGE_NAME;
    public static final CommandArgumentDefinition<String> PACKAGE_CONTENTS;
    public static final CommandArgumentDefinition<Boolean> RECURSIVE;
    /**
     * Shared by run, for parsing an existing package file, and by buildPackage, for dumping the
     * result.
     */
    private static final CheckSettingsConfigYaml yaml = new CheckSettingsConfigYaml();

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);

        // When no file is given, the package file name defaults to
        // "liquibase.checks-package.yaml".
        PACKAGE_FILE = builder.argument("packageFile", String.class)
                .addForcePrintAlias("checksPackageFile")
                .addAlias("checksPackagesFile")
                .description("Relative or fully qualified path and filename of the checks-package file to be created")
                .defaultValue("liquibase.checks-package.yaml")
                .build();

        PACKAGE_NAME = builder.argument("packageName", String.class)
                .description("The literal name of the checks-package object to be created inside the checks-package yaml file")
                .required()
                .build();

        PACKAGE_CONTENTS = builder.argument("packageContents", String.class)
                .addAlias("packageContentFile")
                .addForcePrintAlias("packageContentFiles")
                .addAlias("packageContentsFile")
                .addAlias("packageContentsFiles")
                .description("One or more comma-separated relative path(s) to the checks-settings files (or to a directory of files) to be bundled into the checks-package. If the value is a directory, all files will be added to the 'checks-package-name' object, but not recursively.")
                .required()
                .build();

        // Hidden and false by default; the value is passed straight to the resource search for
        // each content path.
        RECURSIVE = builder.argument("recursive", Boolean.class)
                .defaultValue(false)
                .hidden()
                .description("If true, will search through directories recursively. If checksPackageSettingsPath is a file, this setting has no effect.")
                .build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][] { COMMAND_NAME };
    }

    @Override
    public void run(final CommandResultsBuilder resultsBuilder) throws Exception {
        final CommandScope commandScope = resultsBuilder.getCommandScope();
        final String checksPackageFilename = commandScope.getArgumentValue(PACKAGE_FILE);
        final String checksPackageName = commandScope.getArgumentValue(PACKAGE_NAME);
        final String checksPackageSettingsPath = commandScope.getArgumentValue(PACKAGE_CONTENTS);

        final ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
        Logger log = Scope.getCurrentScope().getLog(getClass());
        PathHandlerFactory pathHandlerFactory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);

        // Content paths are resolved before any output is opened, so a missing path fails without
        // creating or changing the package file.
        List<Resource> requestedFiles = findAllRequestedFiles(commandScope, checksPackageSettingsPath, checksPackageFilename);

        log.fine("Found " + requestedFiles.size() + " files to add in path " + checksPackageSettingsPath);
        Resource existingChecksPackageFile = resourceAccessor.get(checksPackageFilename);
        if (existingChecksPackageFile.exists()) {
            log.fine("Checks package file " + checksPackageFilename + " exists, appending.");
            LinkedHashMap<String, List<LinkedHashMap<String, Object>>> checksMap;
            try (InputStream checksPackageFileInputStream = existingChecksPackageFile.openInputStream()) {
                checksMap = yaml.load(checksPackageFileInputStream);
                // Loading an empty YAML document returns null, which is treated as an empty map so
                // the merge can still add a checksPackages key.
                if (checksMap == null) {
                    checksMap = new LinkedHashMap<>();
                }
            }
            // Creation is turned off because the file is known to exist, and the merged map is
            // written back to the same path.
            try (OutputStream checksPackageFileOutputStream = pathHandlerFactory.openResourceOutputStream(
                    checksPackageFilename, new OpenOptions().setCreateIfNeeded(false))) {
                // The package is encoded as UTF-8.
                checksPackageFileOutputStream.write(buildPackage(requestedFiles, checksPackageName, checksMap).getBytes(StandardCharsets.UTF_8));
            }
            Scope.getCurrentScope().getUI().sendMessage(buildSuccessMessage(checksPackageFilename, true, checksPackageSettingsPath, checksPackageName, requestedFiles));
        } else {
            log.fine("Checks package file " + checksPackageFilename + " does not exist, creating.");
            // The file does not exist yet, so it is created and given a map that holds only the
            // new package.
            try (OutputStream checksPackageFileOutputStream = pathHandlerFactory.createResource(checksPackageFilename)) {
                checksPackageFileOutputStream.write(buildPackage(requestedFiles, checksPackageName).getBytes(StandardCharsets.UTF_8));
            }
            Scope.getCurrentScope().getUI().sendMessage(buildSuccessMessage(checksPackageFilename, false, checksPackageSettingsPath, checksPackageName, requestedFiles));
        }
    }

    private String buildSuccessMessage(String checksPackageFilename, boolean exists, String checksPackageSettingsPath, String checksPackageName, List<Resource> requestedFiles) {
        // The suffix depends only on the file count; for example, one file gives "file" and two
        // give "files".
        String pluralize = requestedFiles.size() > 1 ? "s" : "";
        return String.format("INFO: SUCCESS! '%s' was %s, and the specified file%s at '%s' were added to %s checks package named '%s'. Use this checks package with 'liquibase checks show --checks-settings-file=%s --checks-packages=%s'",
                checksPackageFilename,
                exists ? "updated" : "created",
                pluralize,
                checksPackageSettingsPath,
                exists ? "existing" : "new",
                checksPackageName,
                checksPackageFilename,
                checksPackageName
        );
    }

    private String buildPackage(List<Resource> files, String packageName) {
        return buildPackage(files, packageName, new LinkedHashMap<>());
    }

    /**
     * Merges the requested files into existingPackageFile in place and returns the whole map as
     * block-style YAML. File paths are deduplicated in first-seen order; for example, [a.yaml,
     * b.yaml, a.yaml] becomes [a.yaml, b.yaml].
     */
    private String buildPackage(List<Resource> files, String packageName, LinkedHashMap<String, List<LinkedHashMap<String, Object>>> existingPackageFile) {
        List<String> foundFiles = new ArrayList<>(files.size());
        for (Resource requestedFile : files) {
            String path = requestedFile.getPath();
            if (!foundFiles.contains(path)) {
                foundFiles.add(path);
            }
        }
        LinkedHashMap<String, Object> thePackage = new LinkedHashMap<>();
        thePackage.put("name", packageName);
        thePackage.put("files", foundFiles);
        // The key is found ignoring case, so a file that spells it differently is still merged
        // into rather than given a second key. The raw Map cast matches the helper's parameter
        // type.
        String checksPackagesKey = CollectionUtil.findKeyInMapIgnoreCase("checksPackages", (Map) existingPackageFile);
        if (StringUtil.isNotEmpty(checksPackagesKey)) {
            List<LinkedHashMap<String, Object>> packages = existingPackageFile.get(checksPackagesKey);
            boolean foundMatchingPackage = false;
            // Every package whose name matches exactly (case-sensitive) gets the missing paths
            // appended to its existing file list. Paths already listed are kept and not
            // duplicated.
            for (LinkedHashMap<String, Object> aPackage : packages) {
                String nameKey = CollectionUtil.findKeyInMapIgnoreCase("name", aPackage);
                // String.valueOf turns a missing name into the text "null", so an unnamed package
                // simply fails to match.
                String name = String.valueOf(aPackage.get(nameKey));
                if (name.equals(packageName)) {
                    foundMatchingPackage = true;
                    String filesKey = CollectionUtil.findKeyInMapIgnoreCase("files", aPackage);
                    List<String> existingFiles = (List<String>) aPackage.get(filesKey);
                    for (String foundFile : foundFiles) {
                        if (!existingFiles.contains(foundFile)) {
                            existingFiles.add(foundFile);
                        }
                    }
                }
            }
            // A new package entry is appended only when no existing package had the same name.
            if (!foundMatchingPackage) {
                packages.add(thePackage);
            }
        } else {
            // With no checksPackages key, the map gets a one-element list holding the new package.
            existingPackageFile.put("checksPackages", Collections.singletonList(thePackage));
        }
        return yaml.dumpAs(existingPackageFile, Tag.MAP, DumperOptions.FlowStyle.BLOCK);
    }

    private List<Resource> findAllRequestedFiles(CommandScope commandScope, String checksPackageSettingsPath, String checksPackageFilename) throws IOException, CommandExecutionException {
        final ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
        // Each comma-separated segment is trimmed and resolved on its own, in the order given.
        List<String> pathsToSearch = StringUtil.splitAndTrim(checksPackageSettingsPath, ",");
        List<Resource> foundResources = new ArrayList<>();

        for (String toSearch : pathsToSearch) {
            Resource resource = resourceAccessor.get(toSearch);
            // The error message reports the whole packageContents argument, not just the segment
            // that is missing.
            if (!resource.exists()) {
                throw new CommandExecutionException(
                        String.format(
                                "ERROR: The checks-settings-file '%s' could not be found. No file named '%s' created or updated. Please check path, filename, or permissions. Learn more at https://docs.ralvizo.com/policy-checks",
                                checksPackageSettingsPath, checksPackageFilename)
                );
            }
            try {
                List<Resource> search = resourceAccessor.search(toSearch, (Boolean) commandScope.getArgumentValue(RECURSIVE));
                // Results from a directory are sorted by path, so the file order within each
                // segment does not depend on the resource accessor's order.
                search.sort(Comparator.comparing(Resource::getPath));
                foundResources.addAll(search);
            } catch (Exception e) {
                // searching failed, so treat the segment as a single file
                Scope.getCurrentScope().getLog(getClass()).warning("Unable to search checksPackageSettingsPath segment: " + toSearch + ". Perhaps it is a file not a directory.", e);
                // The resource that was already found to exist is added as a single file.
                foundResources.add(resource);
            }
        }
        return foundResources;
    }
}
