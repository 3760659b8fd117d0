/*
 * Loads the policy-checks settings file through a FileAccessor, turns its contents into a
 * CheckSettingsConfig, and keeps that file in step with the checks the running program provides.
 * The detailed read overload drives everything. It loads the file; if the file is missing it
 * throws, prompts, or creates a default file. It then parses the contents, migrates old formats
 * and deprecated pattern parameters, and rewrites unversioned or encoded files. Next it compares
 * the file with the system rules, backs it up, fills in missing rules, parameters and names, and
 * orders the rules. The instance fields hold the target filename, which prompts can change before
 * createFile and write use it, along with the autoUpdate and autoEnableNewChecks switches. Every
 * write stamps modification dates and serializes the config to YAML through the same FileAccessor.
 */
package com.dradedex.liquibase.ext.checks.config;

import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfigFileInfo;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.checks.dynamic.AbstractRegexHelperCheck;
import com.dradedex.liquibase.ext.checks.dynamic.PatternAFollowedByPatternB;
import com.dradedex.liquibase.ext.checks.dynamic.PatternANotFollowedByPatternB;
import com.dradedex.liquibase.ext.checks.dynamic.PatternANotPrecededByPatternB;
import com.dradedex.liquibase.ext.checks.dynamic.PatternAPrecededByPatternB;
import com.dradedex.liquibase.ext.command.checks.AbstractChecksCommandStep;
import com.dradedex.liquibase.ext.command.checks.ChecksPackageNotFoundException;
import com.dradedex.liquibase.ext.command.helpers.ChecksAutoUpdateArgument;
import com.dradedex.liquibase.ext.reports.checks.ChecksRunReportParameters;
import com.dradedex.liquibase.ext.rules.api.SeverityEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;
import com.dradedex.liquibase.ext.ui.NoEmptyValueInputHandler;
import com.dradedex.liquibase.ext.util.ResourceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.integration.commandline.LiquibaseCommandLineConfiguration;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.resource.SearchPathResourceAccessor;
import liquibase.util.StringUtil;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper for reading/writing the check settings config file in its entirety. This class doesn't
 * parse the config file and create a {@link CheckSettingsConfig} object, it reads the file contents
 * returned in a {@link FileAccessorDTO} object (by delegating to a {@link FileAccessor}) and creates the
 * {@link CheckSettingsConfig} object from the DTO object.
 */
public class CheckSettingsConfigHelper {

    /**
     * Default settings filename, used when no name is given, when the user picks prompt option 3,
     * and as the filename appended to a directory entered for option 2.
     */
    public static final String LIQUIBASE_CHECKS_SETTINGS_CONF = "liquibase.checks-settings.conf";
    /**
     * Target of every load and write; read can replace it during the create-file prompt, so later
     * writes go to the newly chosen location.
     */
    @Getter
    private String checkSettingsFilename;
    /**
     * Three-state switch: null means "not configured", which shouldAutoUpdate treats as on and
     * which makes read ask the user before updating an out-of-date file; false blocks all
     * automatic rewrites and backups of that kind.
     */
    private Boolean autoUpdate;
    /**
     * Only Boolean.TRUE leaves newly added checks enabled; null or false makes addMissingRules
     * disable them.
     */
    private Boolean autoEnableNewChecks;
    /**
     * When true, a missing settings file is never created interactively and the
     * FileNotFoundException is rethrown unless force is TRUE.
     */
    private boolean headless;
    /**
     * True only when the caller gave no filename; together with headless this decides whether a
     * missing file may be created.
     */
    private boolean usedDefaultChecksSettingsFilename;
    /**
     * Performs all reads and writes; the CLI constructors take it from the current Scope under the
     * key "fileAccessor", falling back to a new ChecksFileAccessor.
     */
    private final FileAccessor fileAccessor;
    /**
     * Passed through to CheckSettingsConfig.fromFileAccessorDTO and may be null.
     */
    private final ChecksRunReportParameters checksRunReportParameters;

    /**
     * Constructor which is called when loading a checks file from the user using the CLI.
     */
    public CheckSettingsConfigHelper(String checkSettingsFilename, Boolean autoUpdate, Boolean autoEnableNewChecks) {
        // Delegates with no report parameters.
        this(checkSettingsFilename, autoUpdate, autoEnableNewChecks, null);
    }
    
    /**
     * Constructor which is called when loading a checks file from the user using the CLI,
     * with report parameters for the checks run.
     */
    public CheckSettingsConfigHelper(
            String checkSettingsFilename, Boolean autoUpdate, Boolean autoEnableNewChecks, ChecksRunReportParameters checksRunReportParameters
    ) {
        // Reads the global headless setting once; later changes to that setting do not affect this
        // instance.
        this.headless = (Boolean) GlobalConfiguration.HEADLESS.getCurrentConfiguredValue().getValue();
        this.fileAccessor = Scope.getCurrentScope().get("fileAccessor", new ChecksFileAccessor());

        // A null or empty name selects the default filename and marks it as defaulted, which
        // loosens the missing-file handling in read.
        if (StringUtils.isEmpty(checkSettingsFilename)) {
            this.usedDefaultChecksSettingsFilename = true;
            this.checkSettingsFilename = LIQUIBASE_CHECKS_SETTINGS_CONF;
        } else {
            this.usedDefaultChecksSettingsFilename = false;
            this.checkSettingsFilename = checkSettingsFilename;
        }

        this.autoUpdate = autoUpdate;
        this.autoEnableNewChecks = autoEnableNewChecks;

        this.checksRunReportParameters = checksRunReportParameters;
    }

    /**
     * Constructor taking an explicit file accessor; uses the default checks settings filename.
     */
    public CheckSettingsConfigHelper(FileAccessor fileAccessor) {
        // This constructor leaves headless false and both switches null, so shouldAutoUpdate
        // returns true and out-of-date files trigger the update prompt.
        this.fileAccessor = fileAccessor;
        this.checkSettingsFilename = LIQUIBASE_CHECKS_SETTINGS_CONF;
        checksRunReportParameters = null;
    }

    public CheckSettingsConfig read(List<AbstractLiquibaseRule> rules) throws IOException, CommandExecutionException {
        // Shortcut with no packages, not a package file, and null force/exit, so a missing default
        // file leads to the interactive prompt.
        return read(rules, null, false, null); 
    }
    
    public CheckSettingsConfig read(List<AbstractLiquibaseRule> rules, String packageNames) throws IOException, CommandExecutionException {
        return read(rules, packageNames, false, null); 
    }
    
    public CheckSettingsConfig read(List<AbstractLiquibaseRule> rules, String packageNames, Boolean exists, Boolean exit) throws IOException, CommandExecutionException {
        // The exists argument is forwarded into the force position and exit is passed unchanged;
        // isLoadedFromPackageFile is false and no processed filenames are tracked.
        return read(rules, packageNames, false, null, exists, exit); 
    }

    public CheckSettingsConfig read(List<AbstractLiquibaseRule> rules, String packageNames, boolean isLoadedFromPackageFile, Set<String> processedFilenames) throws IOException, CommandExecutionException {
        // Null force and exit select the prompting behaviour when the file is missing.
        return read(rules, packageNames, isLoadedFromPackageFile, processedFilenames, null, null);
    }

    /**
     * Read the checks settings file from the file system and detect and handle conditions such as: if the checks settings file doesn't
     * exist, if it is out of sync with the current list of checks, if it needs to be upgraded, etc. 
     * @param rules The current list of checks in this Liquibase version.
     * @param packageNames The list of check packages from the CLI args.
     * @param isLoadedFromPackageFile Whether this file is being loaded from a check package file.
     * @param processedFilenames A list of filenames that have already been loaded. This is used to prevent circular references between packages.
     * @param force Acts as -y/--yes and/or prompt value. Will not result in a prompt and will automatically use default checkSettingsFilename.
     * @param exit If checks settings file doesn't exist, will create the file at the default file location option and return null to terminate and exit the command.
     * 
     * @return the config if the file exists or was created, null if the file wasn't created
     * @throws CommandExecutionException if the file is corrupt (or other parsing errors)
     */
    public CheckSettingsConfig read(
        List<AbstractLiquibaseRule> rules, 
        String packageNames, 
        boolean isLoadedFromPackageFile,
        Set<String> processedFilenames,
        Boolean force, Boolean exit
    ) throws IOException, CommandExecutionException {
        // Besides the raw contents, this DTO carries the flags that the later steps consult:
        // versioned, encoded, isPackageFile, hasClassIdentifiers and an accumulating
        // warningMessage.
        FileAccessorDTO dto;
        try {
            dto = fileAccessor.loadFileContents(checkSettingsFilename);
        } catch (FileNotFoundException e) {
            // Rethrows when the file is missing and either running headless or using a
            // caller-supplied name, unless force is TRUE. For example, the default name, not
            // headless and force null falls through to the creation logic instead of failing.
            if ((headless || !usedDefaultChecksSettingsFilename) && (force == null || Boolean.FALSE.equals(force))) {
                throw e;
            } else {
                // search path check takes precedence over creating default checks-settings config file in search path
                if (GlobalConfiguration.SEARCH_PATH.getCurrentValue() != null && ResourceUtil.isAbsolute(checkSettingsFilename)) {
                    String message = "Unable to locate, read, or update checks-settings file. " +
                        "Invalid paths occur when both search path is set and check-settings.conf file is set with an absolute path." +
                        "Please re-configure these properties to generate a valid path.";
                    // A search path combined with an absolute settings filename is rejected before
                    // any file is created, even when force is TRUE.
                    Scope.getCurrentScope().getLog(CheckSettingsConfigHelper.class).severe(message);
                    throw new IllegalArgumentException(message);
                } 
                // if force and exit are both null, prompt the user about creating the file
                // if user input is n, no checks settings file is generated
                // if user input is 3, create the default file and exit
                // if user input is 2, prompt for a path and create the file there
                // otherwise create the default file in the current path
                else if (force == null && exit == null) {
                    // Prompt user to create a new checkSettingsFilename
                    String shouldCreateFile = promptShouldCreateFile();
                    // Answer "n" in any case creates nothing; noChanges tells the user and returns
                    // null.
                    if (shouldCreateFile.equalsIgnoreCase("n")) {
                        return noChanges();
                    } else if (shouldCreateFile.equals("3")) {
                        // create and exit
                        this.checkSettingsFilename = LIQUIBASE_CHECKS_SETTINGS_CONF;
                        // Option 3 resets the name to the default, so the file is created in the
                        // current location even if a custom name had been set, and returns null so
                        // the caller stops.
                        createFile(rules, packageNames);
                        return null;
                    } else if (shouldCreateFile.equals("2")) {
                        // The prompt answer is treated as a directory only, and
                        // NoEmptyValueInputHandler refuses blank input.
                        this.checkSettingsFilename = Scope.getCurrentScope().getUI().prompt(
                            "Please enter a relative or absolute, local or remote path. Do not provide a filename. " +
                            "To use a remote path, such as \"s3://<mybucket>\" or \"az://<mycontainer>\", please install the correct extension. " +
                            "Learn more about remote path options at http://docs.vendor.example/remote-files", null, new NoEmptyValueInputHandler(), String.class); 
                        // Builds the full path from the entered directory; for example "conf"
                        // becomes "conf/liquibase.checks-settings.conf".
                        this.checkSettingsFilename = checkSettingsFilename + "/" + LIQUIBASE_CHECKS_SETTINGS_CONF; 
                        return createFile(rules, packageNames); 
                    } else {
                        // Covers option 1, the prompt default.
                        return createFile(rules, packageNames);
                    }
                } else if (Boolean.TRUE.equals(force) && (exit == null || Boolean.FALSE.equals(exit))) {
                    // --yes is true and exit was not provided (or is false), create default and continue
                    return createFile(rules, packageNames);
                } else if (Boolean.TRUE.equals(force) && Boolean.TRUE.equals(exit)){
                    // --yes is true and exit is true, create default and return null for a successful exit command
                    createFile(rules, packageNames);
                    // The file is written, but null signals the caller to end the command rather
                    // than continue with the new config.
                    return null;
                } else { // --yes = false
                    // Reached when force is FALSE, or force is null while exit was given; no file
                    // is created and null is returned.
                    return noChanges();
                }
            }
        } 
        
        CheckSettingsConfig checkSettingsConfig;
        try {
            // Parsing may recurse into package files, which is why processedFilenames and
            // isLoadedFromPackageFile are passed along.
            checkSettingsConfig = CheckSettingsConfig.fromFileAccessorDTO(dto, packageNames, isLoadedFromPackageFile, processedFilenames, checksRunReportParameters, autoUpdate, autoEnableNewChecks);
        } catch (Exception e) {
            // For package files, these three exception types propagate unchanged; every other
            // failure, and any failure for a non-package file, is logged and wrapped in a
            // CommandExecutionException naming the settings file.
            if (dto.isPackageFile && (
                        e instanceof ChecksPackageNotFoundException ||
                        e instanceof UnexpectedLiquibaseException ||
                        e instanceof FileNotFoundException
                    )
            ) {
                throw e;
            }

            Scope.getCurrentScope().getLog(getClass()).severe("Failed to read the policy checks config file", e);
            throw new CommandExecutionException(generateInvalidChecksExceptionMessage(checkSettingsFilename), e);
        }
        
        // Format migration runs before parameter replacement; each may back up the original and
        // rewrite the file, and both append to dto.warningMessage.
        upgradeToNewYamlFormat(dto, checkSettingsConfig);

        replaceOldParametersInPatternMatchingRules(dto, checkSettingsConfig);

        List<AbstractConfigurableRule> configRules = checkSettingsConfig.getRules();

        // A file with no version marker in its contents or in the parsed config, and not from a
        // package, is taken as the oldest format: all severities become INFO and the file is
        // rewritten.
        if (!dto.versioned && StringUtil.isEmpty(checkSettingsConfig.getVersion()) && !dto.isPackageFile) {
            //
            // This appears to be a checks file in the old unversioned format with no properties
            // other than the checks themselves. Set all severities to INFO and rewrite the file.
            //
            configRules.forEach(r -> r.setSeverity(SeverityEnum.INFO));
            write(checkSettingsConfig);
        }

        if(dto.encoded){
            // Encoded contents are rewritten in plain YAML as produced by toYaml.
            write(checkSettingsConfig);
        }

        // The default version is only set after the unversioned check above, so that check still
        // sees the empty version; it is not written unless a later write happens.
        if (StringUtil.isEmpty(checkSettingsConfig.getVersion())) {
            checkSettingsConfig.setVersion("1.1");
        }

        // Starts from the configured switch; the prompt below can only turn it off, never on when
        // autoUpdate is false.
        boolean doUpdate = shouldAutoUpdate();

        // Package files are never prompted for, backed up or extended.
        if (!upToDate(rules, configRules) && !dto.isPackageFile) {
            // The prompt appears only when autoUpdate was not configured. "n" also appends
            // autoUpdate=off to the defaults file so future runs stop asking; "s" skips only this
            // run; "y" keeps the update.
            if (autoUpdate == null) {
                String answer = promptShouldUpdate();

                answer = answer.toLowerCase();
                if (answer.startsWith("n")) { //no
                    updatePropertiesFile("liquibase.command.autoUpdate", "off");
                    doUpdate = false;
                } else if (answer.startsWith("s")) { //skip
                    doUpdate = false;
                }
            }
            //
            // save away a copy
            //
            if (doUpdate) {
                // The backup takes the next free numbered name and stores the contents as
                // originally loaded, before any in-memory migrations.
                Resource originalResource = ResourceUtil.getResource(checkSettingsFilename);
                Resource backupResource = calcBackupResource(originalResource);
                String backupContents = dto.getOriginalContents();
                ChecksFileAccessor.makeBackup(originalResource, backupResource, backupContents, null, true);
            }
        }
        // This branch runs even when the file was already up to date. The warning is sent only
        // when checks were added. The file is rewritten only if something was actually added or filled
        // in.
        if (doUpdate && !dto.isPackageFile) {
            // The added-checks warning goes both to the UI and to the log, and its text depends on
            // autoEnableNewChecks.
            boolean addedMissingRules = addMissingRules(rules, checkSettingsConfig, isLoadedFromPackageFile, autoEnableNewChecks);
            if (addedMissingRules) {
                String message = createChecksAddedMessage();
                Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
                Scope.getCurrentScope().getLog(CheckSettingsConfigHelper.class).info(message);
            }
            boolean addedMissingParameters = addMissingParameters(rules, checkSettingsConfig);
            // All three fill steps run even if an earlier one changed something, and one combined
            // write saves them.
            boolean setNewBasicRuleValues = setNewBasicRuleValues(rules, checkSettingsConfig);
            if (addedMissingRules || addedMissingParameters || setNewBasicRuleValues) {
                write(checkSettingsConfig);
            }

            // Sorting happens after the write, so it changes only the in-memory order and the
            // unrecognized list, not the file.
            sortRulesByPriority(rules, checkSettingsConfig);

            return checkSettingsConfig;
        } else {
            return checkSettingsConfig;
        }
    }

    /**
     * Always returns null, which read passes on to mean that no config is available.
     */
    private static CheckSettingsConfig noChanges() {
        Scope.getCurrentScope().getUI().sendMessage("No changes have been made to default check configuration, because you chose to not create a liquibase.checks-settings.conf file.");
        return null;
    }

    /**
     * Builds the added-checks warning; only Boolean.TRUE selects the "enabled" wording, while null
     * or false selects "disabled", matching how addMissingRules sets new rules.
     */
    private String createChecksAddedMessage() {
        String message;
        if (Boolean.TRUE.equals(autoEnableNewChecks)) {
            message = String.format("Additional checks have been added to '%s' and are enabled to run. " +
                        "To prevent auto-enabled new checks on upgrades, set '--auto-enable-new-checks=false'. " +
                        "Learn more at https://docs.vendor.example/policy-checks", checkSettingsFilename);
        } else {
            message = String.format("Additional checks have been added to '%s' and are disabled. " +
                    "To auto-enable new checks on upgrades, set '--auto-enable-new-checks=true'. " +
                        "Learn more at https://docs.vendor.example/policy-checks", checkSettingsFilename);
        }
        return message;
    }

    private boolean shouldAutoUpdate() {
        // Unconfigured (null) counts as enabled; only an explicit false disables updates.
        return autoUpdate == null || autoUpdate;
    }

    /**
     * Public so other callers can report an unreadable settings file with the same wording.
     */
    public static String generateInvalidChecksExceptionMessage(String checkSettingsFilename) {
        return "Liquibase cannot read file '" + checkSettingsFilename + "'. " +
            "The file may be corrupted, an incompatible version, or stored in an inaccessible local or remote location. " +
            "Check your configurations, permissions, credentials, etc and try again. " +
            "Learn more at https://docs.vendor.example/policy-checks";
    }
    
    /**
     * Runs only when the loaded contents use class identifiers. With updates allowed, it backs up
     * the original next to it under a fixed suffix and writes the config in the current YAML
     * format; otherwise it only logs.
     */
    private void upgradeToNewYamlFormat(FileAccessorDTO dto, CheckSettingsConfig checkSettingsConfig) {
        try {
            if (dto.hasClassIdentifiers) {
                if (shouldAutoUpdate()) {
                    // back up the existing file with a .v4.23 suffix
                    // and write checkSettingsConfig, which will be written in the new format by default.
                    Resource originalResource = dto.resource;
                    Path path = Paths.get(originalResource.getPath());
                    Resource backupResource = originalResource.resolveSibling(path.getFileName() + ".v4.23");

                    if (dto.warningMessage == null) {
                        // makeBackup returns warning text, which is stored or appended so that
                        // messages from both migrations accumulate on the DTO.
                        dto.warningMessage = ChecksFileAccessor.makeBackup(originalResource, backupResource, dto.getOriginalContents(), null);
                    } else {
                        dto.warningMessage = dto.warningMessage + ChecksFileAccessor.makeBackup(originalResource, backupResource, dto.getOriginalContents(), null);
                    }
                    write(checkSettingsConfig);
                } else {
                    Scope.getCurrentScope().getLog(getClass()).info("Not upgrading checks file format to use new yaml format because autoUpdate is not enabled.");
                }
            }
        } catch (Exception e) {
            //
            // Log the failure and inform the user.
            //
            String msg = "A new Liquibase checks-settings file in YAML format is available, but the auto-backup and update failed. " +
                         "The file will be updated in place without a backup.";
            // Any failure during backup or write is logged and shown, but read continues with the
            // parsed config.
            Scope.getCurrentScope().getLog(getClass()).warning(msg, e);
            Scope.getCurrentScope().getUI().sendMessage(msg);
        }
    }

    /**
     * Moves pattern-matching dynamic rules off the deprecated search-string and message
     * parameters. The affected parent ids come from fresh instances of the four pattern checks,
     * and the deprecated parameter set lists seven enum values.
     */
    private void replaceOldParametersInPatternMatchingRules(FileAccessorDTO dto, CheckSettingsConfig checkSettingsConfig) {
        // Declared outside the try so the outer catch can name the rules that failed.
        List<String> failedRules = new ArrayList<>();
        try {
            // Define the pattern rule IDs
            Set<UUID> ruleIdsToCheck = new LinkedHashSet<>(Arrays.asList(
                new PatternAFollowedByPatternB().getId(),
                new PatternANotFollowedByPatternB().getId(),
                new PatternANotPrecededByPatternB().getId(),
                new PatternAPrecededByPatternB().getId()
            ));

            // Define the deprecated parameters to replace
            Set<DynamicRuleParameterEnum> parametersToCheck = new LinkedHashSet<>(Arrays.asList(
                DynamicRuleParameterEnum.PRIMARY_SEARCH_STRING,
                DynamicRuleParameterEnum.LOOKAHEAD_SEARCH_STRING,
                DynamicRuleParameterEnum.LOOKBEHIND_SEARCH_STRING,
                DynamicRuleParameterEnum.LOOKAHEAD_MESSAGE,
                DynamicRuleParameterEnum.LOOKBEHIND_MESSAGE,
                DynamicRuleParameterEnum.NEGATIVE_LOOKAHEAD_MESSAGE,
                DynamicRuleParameterEnum.NEGATIVE_LOOKBEHIND_MESSAGE
            ));

            // Detection matches only on the parent rule id, whereas the update loop below also
            // accepts a rule whose own id is one of the pattern checks.
            boolean hasOldParameters = checkSettingsConfig.getRules().stream()
                .anyMatch(rule -> (rule instanceof DynamicRule)
                    && ruleIdsToCheck.contains(((DynamicRule) rule).getParentRuleId())
                    && ((DynamicRule) rule).getParameters().stream()
                        .anyMatch(p -> parametersToCheck.contains(p.getParameterAsEnum())));


            if (hasOldParameters){
                //
                // There is an old pattern rule, so give the file a backup if we should
                //
                if (shouldAutoUpdate()) {
                    //
                    // we need to updated these rules so back up the file
                    //
                    Resource originalResource = dto.resource;
                    Path path = Paths.get(originalResource.getPath());
                    // The backup is written before any rule is modified, so the original contents
                    // are kept even if the replacement fails later.
                    Resource backupResource = originalResource.resolveSibling(path.getFileName() + ".v4.28");

                    if (dto.warningMessage == null) {
                        dto.warningMessage = ChecksFileAccessor.makeBackup(originalResource, backupResource, dto.getOriginalContents(), null);
                    } else {
                        dto.warningMessage = dto.warningMessage + ChecksFileAccessor.makeBackup(originalResource, backupResource, dto.getOriginalContents(), null);
                    }

                    // Each rule is handled in its own try block, so one failing rule does not stop
                    // the others; failures are collected by short name.
                    for (AbstractConfigurableRule check: checkSettingsConfig.getRules()) {
                        try {
                            if (((check instanceof DynamicRule) && (ruleIdsToCheck.contains(((DynamicRule) check).getParentRuleId()) || ruleIdsToCheck.contains(check.getId())))) {
                                DynamicRule dynamicRule = (DynamicRule) check;
                                // For each deprecated parameter present, the old entry is removed
                                // and its replacement appended at the end of the parameter list.
                                for (DynamicRuleParameterEnum param : parametersToCheck) {
                                    DynamicRuleParameter parameter = dynamicRule.getParameter(param);
                                    if (parameter != null) {
                                        dynamicRule.getParameters().remove(parameter);
                                        // The parent rule is looked up among all rules so that a
                                        // message replacement can use that check's default
                                        // message.
                                        dynamicRule.getParameters().add(createReplacementParameter(parameter, check.findParentRule(AbstractChecksCommandStep.listAllRules()), dynamicRule.getShortName()));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Scope.getCurrentScope().getLog(getClass()).severe("Failed to update rule " + check.getShortName(), e);
                            failedRules.add(check.getShortName());
                        }
                    }
                    // Any failure throws before the write, so the outer catch reports the failed
                    // names and the file is left unwritten.
                    if (!failedRules.isEmpty()) {
                        throw new UnexpectedLiquibaseException("Failed to update rules: " + StringUtils.join(failedRules, ", "));
                    }
                    write(checkSettingsConfig);
                } else {
                    Scope.getCurrentScope().getLog(getClass()).info("Not replacing deprecated parameters associated with pattern checks because "
                        + ChecksAutoUpdateArgument.CHECKS_AUTO_UPDATE_ARG.getName() + " is not enabled.");
                }
            }
        } catch (Exception e) {
            // The failed rule names are listed one per line with a "  - " prefix; if the failure
            // happened before the loop, the list is empty.
            String msg = "ERROR: Liquibase failed to update your checks-settings file for the following checks:" + System.lineSeparator() +
                         "  - " + StringUtils.join(failedRules, System.lineSeparator() + "  - ") + System.lineSeparator() +
                         "Please disable these checks and set --auto-update=off to suppress this message, and then report this bug to support@vendor.example.";
            Scope.getCurrentScope().getLog(getClass()).severe(msg, e);
            Scope.getCurrentScope().getUI().sendMessage(msg);
        }
    }

    /**
     * Maps a deprecated parameter to its replacement. PRIMARY_SEARCH_STRING keeps its value as
     * PATTERN_A, and both search-string forms keep their value as PATTERN_B. The four message
     * forms become MESSAGE, but the old value is discarded and replaced by a default.
     */
    private DynamicRuleParameter createReplacementParameter(DynamicRuleParameter parameter, Optional<AbstractLiquibaseRule> parentRule, String shortName) {
        DynamicRuleParameterEnum parameterAsEnum = parameter.getParameterAsEnum();
        switch (parameterAsEnum) {
            case PRIMARY_SEARCH_STRING:
                Scope.getCurrentScope().getLog(getClass()).info(
                    "Replacing deprecated parameter PRIMARY_SEARCH_STRING with " +
                    DynamicRuleParameterEnum.PATTERN_A + " in rule " + shortName + ", value: " + parameter.getValue()
                );
                return new DynamicRuleParameter(DynamicRuleParameterEnum.PATTERN_A, parameter.getValue());
            case LOOKAHEAD_SEARCH_STRING:
            case LOOKBEHIND_SEARCH_STRING:
                Scope.getCurrentScope().getLog(getClass()).info(
                    "Replacing deprecated parameter " + parameterAsEnum + " with " +
                    DynamicRuleParameterEnum.PATTERN_B + " in rule " + shortName + ", value: " + parameter.getValue()
                );
                return new DynamicRuleParameter(DynamicRuleParameterEnum.PATTERN_B, parameter.getValue());
            case LOOKAHEAD_MESSAGE:
            case LOOKBEHIND_MESSAGE:
            case NEGATIVE_LOOKAHEAD_MESSAGE:
            case NEGATIVE_LOOKBEHIND_MESSAGE:
                // Fallback text used when the parent is absent or is not an
                // AbstractRegexHelperCheck.
                String defaultValueForMessage = "Default message not found. Please customize this check and provide a message.";
                if (parentRule.isPresent()) {
                    AbstractLiquibaseRule abstractLiquibaseRule = parentRule.get();
                    if (abstractLiquibaseRule instanceof AbstractRegexHelperCheck) {
                        defaultValueForMessage = ((AbstractRegexHelperCheck) abstractLiquibaseRule).getDefaultValueForMessage();
                    }
                }

                // The log records the old value, which is the only place it survives after
                // replacement.
                Scope.getCurrentScope().getLog(getClass()).info(
                    "Replacing deprecated parameter " + parameterAsEnum + " with " +
                    DynamicRuleParameterEnum.MESSAGE + " in rule " + shortName + ", value: " + parameter.getValue()
                );
                return new DynamicRuleParameter(DynamicRuleParameterEnum.MESSAGE, defaultValueForMessage);
        }
        // Any other parameter is returned unchanged, so the caller's remove-then-add keeps it but
        // moves it to the end.
        return parameter;
    }
    
    
    private String promptShouldUpdate() {
        // Accepts y/yes/n/no/s/skip in any case, and "Y" is the default; anything else makes the
        // validator throw. read then matches only on the first letter.
        return Scope.getCurrentScope().getUI().prompt(
            System.lineSeparator() + "New or Upgraded Policy Checks are available." + System.lineSeparator()
            + "Do you want to auto-backup and update '" + checkSettingsFilename
            + "' with the new checks? (Y/n/s)",
            "Y",
            (input, type) -> {
                if (input == null
                    || (!input.equalsIgnoreCase("y") && !input.equalsIgnoreCase("yes")
                    && !input.equalsIgnoreCase("n") && !input.equalsIgnoreCase("no")
                    && !input.equalsIgnoreCase("s") && !input.equalsIgnoreCase("skip"))) {
                    throw new IllegalArgumentException();
                }
                return input;
            },
            String.class);
    }

    private String promptShouldCreateFile() {
        // Accepts 1, 2, 3 or n/N, with "1" as the default; read compares "2" and "3" exactly and
        // "n" case-insensitively, and sends everything else to option 1.
        return Scope.getCurrentScope().getUI().prompt(
                "WARNING: No default checks-settings file detected. Would you like to create and automatically use 'liquibase.checks-settings.conf' ?" + System.lineSeparator()
                        + "[1] Yes, create and use default check-settings file in the Current Working Directory" + System.lineSeparator()
                        + "[2] Yes, create and use default check-settings file at a path I will specify" + System.lineSeparator()
                        + "[3] Just create default check-settings file in the CWD, do not use, and exit command" + System.lineSeparator()
                        + "[n] No, do not create default check-settings file, and exit command" + System.lineSeparator(),
                "1",
                (input, type) -> {
                    if (input == null
                            || (!input.equalsIgnoreCase("1") && !input.equalsIgnoreCase("2")
                            && !input.equalsIgnoreCase("3") && !input.equalsIgnoreCase("n"))) {
                        throw new IllegalArgumentException();
                    }
                    return input;
                },
                String.class);
    }

    /**
     * Writes a config generated from the system rules with errorIfFileAlreadyExists set, then
     * reloads and parses the written file. This means the returned config reflects what was
     * actually stored, not the in-memory default.
     */
    private CheckSettingsConfig createFile(List<AbstractLiquibaseRule> rules, String packageNames) throws IOException, CommandExecutionException {
        write(CheckSettingsConfig.generateDefaultConfigFromRules(rules, null), true);
        // The success message is skipped for the in-memory accessor, where no file is visible to
        // the user.
        if (!(fileAccessor instanceof InMemoryChecksFileAccessor)) {
            Scope.getCurrentScope().getUI().sendMessage(checkSettingsFilename + " successfully created!");
            Scope.getCurrentScope().getLog(CheckSettingsConfigHelper.class).info(checkSettingsFilename + " successfully created!");
        }

        FileAccessorDTO dto;
        try {
            dto = reloadFileAccessorDTO();
        } catch (Exception e1) {
            // Any reload failure is wrapped in an IOException naming the file that was just
            // created.
            throw new IOException("Unable to load created defaults file '" + checkSettingsFilename + "'", e1);
        }

        // The new file is parsed as a non-package file with no processed-filename tracking.
        return CheckSettingsConfig.fromFileAccessorDTO(dto, packageNames, false, null, checksRunReportParameters, autoUpdate, autoEnableNewChecks);
    }

    /**
     * Reloads under a child scope whose resource accessor searches only ".", so a relative name
     * written above resolves against the working directory. An AtomicReference carries the DTO out
     * of the lambda because the lambda cannot assign a local variable.
     */
    private FileAccessorDTO reloadFileAccessorDTO() throws Exception {
        AtomicReference<FileAccessorDTO> atomicDto = new AtomicReference<>();

        Map<String, Object> scopeValues = new HashMap<>();
        scopeValues.put(Scope.Attr.resourceAccessor.name(), new SearchPathResourceAccessor(".", new ResourceAccessor[0]));
        Scope.child(scopeValues, (Scope.ScopedRunner) () -> {
            Scope.getCurrentScope().getLog(CheckSettingsConfigHelper.class).info("Reloading new file '" + checkSettingsFilename + "'");
            FileAccessorDTO localDto = fileAccessor.loadFileContents(checkSettingsFilename);
            atomicDto.set(localDto);
        });

        return atomicDto.get();
    }

    /*
     * Adds any missing rule parameters. Much like addMissingRules(), it does not
     * remove any stale parameters as that is up to the user. Only works on dynamic
     * rules and will only add parameters for which shouldPrompt() returns true.
     */
    private boolean addMissingParameters(List<AbstractLiquibaseRule> systemRules, CheckSettingsConfig checkSettingsConfig) {
        boolean addedMissingParameter = false;
        for (AbstractLiquibaseRule systemRule : systemRules) {
            List<AbstractConfigurableRule> matchingConfigurableRules = checkSettingsConfig.getExecutableRulesByRuleId(systemRule.getId());
            for (AbstractConfigurableRule configRule : matchingConfigurableRules) {
                if (configRule instanceof DynamicRule) {
                    DynamicRule dynamicConfigRule = (DynamicRule) configRule;
                    for (RuleParameter<?> systemRuleParameter : systemRule.getParameters()) {
                        try {
                            DynamicRuleParameter existingConfigParameter = dynamicConfigRule.getParameter(systemRuleParameter.getParameter());
                            if (existingConfigParameter == null) {
                                // Parameters are added one at a time, so each later shouldPrompt
                                // call sees parameters added earlier in this loop.
                                boolean shouldAddNewParameter = systemRuleParameter.shouldPrompt(dynamicConfigRule.getParameters());
                                if (shouldAddNewParameter) {
                                    ((DynamicRule) configRule).getParameters().add(
                                        new DynamicRuleParameter(
                                            systemRuleParameter.getParameter(),
                                            systemRuleParameter.getDefaultValue()
                                        )
                                    );
                                    addedMissingParameter = true;
                                }
                            }
                        } catch (Exception e) {
                            // A failing lookup is logged at fine level and that parameter is
                            // skipped; the rest continue.
                            Scope.getCurrentScope().getLog(getClass()).fine(String.format(
                                "Failed to find matching parameter for system rule: %s parameter: %s",
                                systemRule.getShortName(), systemRuleParameter.getParameter()
                            ));
                        }
                    }
                }
            }
        }

        return addedMissingParameter;
    }

    /**
     * Appends key=value to the configured defaults properties file. It does nothing when no
     * defaults file is configured, or when the stored value already equals the new one ignoring
     * case.
     */
    private void updatePropertiesFile(String key, String value) throws IOException {

        String defaultsFilePath = LiquibaseCommandLineConfiguration.DEFAULTS_FILE.getCurrentConfiguredValue().getValue();

        File defaultsFile = null;
        if (defaultsFilePath != null) {
            defaultsFile = new File(defaultsFilePath);
        }

        if (defaultsFile == null) {
            return;
        }

        Properties properties = new Properties();
        try (InputStream is = Files.newInputStream(Paths.get(defaultsFilePath))) {
            properties.load(is);
            String existingValue = (String) properties.get(key);
            if (value.equalsIgnoreCase(existingValue)) {
                return;
            }
        } catch (IOException ignored) {
            // the file could not be read; append the value anyway
        }

        // Surrounds the entry with platform line separators; for example, key
        // liquibase.command.autoUpdate and value off append a blank line followed by
        // "liquibase.command.autoUpdate=off".
        String stringToWrite = String.format("%n%s=%s%n", key, value);
        String encoding = (String) GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue();
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(defaultsFile, "rw")) {
            // Seeking to the current length appends rather than overwriting, and the bytes use the
            // configured output file encoding.
            randomAccessFile.seek(defaultsFile.length());
            randomAccessFile.write(stringToWrite.getBytes(encoding));
        }
    }

    /**
     * True only if every system rule has a config rule with the same id and, for dynamic config
     * rules, every system parameter exists on that rule; non-dynamic matches count as current. An
     * empty system rule list yields true.
     */
    private boolean upToDate(List<AbstractLiquibaseRule> rules, List<AbstractConfigurableRule> configRules) {
        return rules.stream().allMatch(systemRule -> {
            Optional<AbstractConfigurableRule> configRuleOpt = CheckSettingsConfig.findRuleById(configRules, systemRule.getId());
            if (configRuleOpt.isPresent()) {
                AbstractConfigurableRule configRule = configRuleOpt.get();
                if (configRule instanceof DynamicRule) {
                    return systemRule.getParameters().stream().allMatch(systemRuleParameter -> ((DynamicRule) configRule).getParameter(systemRuleParameter.getParameter()) != null);
                } else {
                    return true;
                }
            } else {
                return false;
            }
        });
    }

    /**
     * Picks the first backup name that does not yet exist next to the original, numbered from 01
     * with two-digit padding. For example, "checks.conf" tries "checks.conf.backup.01", then
     * "checks.conf.backup.02" if 01 exists.
     */
    private static Resource calcBackupResource(Resource originalResource) {
        Resource backupResource = null;
        String backupResourceName = null;
        int version = 1;
        Pattern pattern = Pattern.compile("(.*)\\.backup\\.([0-9]+)$");
        Matcher matcher = pattern.matcher(originalResource.getPath());
        // If the original path itself ends in .backup.N, the first candidate bumps that number
        // instead of appending a new suffix; for example, "x.backup.03" becomes "x.backup.04".
        if (matcher.matches()) {
            String existingVersion = matcher.group(2);
            version = Integer.parseInt(existingVersion) + 1;
            String simpleName = determineSimpleName(originalResource);
            backupResourceName = simpleName.replaceAll("backup\\." + newVersion(Integer.parseInt(existingVersion)),
                    "backup." + newVersion(version));
        } else {
            String simpleName = determineSimpleName(originalResource);
            backupResourceName = simpleName + ".backup." + newVersion(version);
        }
        backupResource = originalResource.resolveSibling(backupResourceName);
        boolean looking = true;
        // Probes each candidate with exists() until a free name is found; later candidates always
        // append the suffix to the simple name.
        while (looking) {
            looking = backupResource.exists();
            if (looking) {
                version++;
                String simpleName = determineSimpleName(originalResource);
                backupResourceName = simpleName + ".backup." + newVersion(version);
                backupResource = originalResource.resolveSibling(backupResourceName);
            }
        }
        return backupResource;
    }

    /**
     * Returns the last path segment after turning backslashes into slashes; for example,
     * "dir\\sub/a.conf" gives "a.conf".
     */
    private static String determineSimpleName(Resource originalResource) {
        String workingPath = originalResource.getPath();
        
        String[] parts = workingPath.replace("\\", "/").split("/");
        String simpleName = null;
        if (parts.length == 1) {
            simpleName = parts[0];
        } else {
            simpleName = parts[parts.length - 1];
        }
        return simpleName;
    }

    /**
     * Uses the same numbering scheme as calcBackupResource, but on java.io.File objects in the
     * original file's parent directory.
     */
    private static File calcBackupFile(File originalFile) {
        File backupFile = null;
        int version = 1;
        Pattern pattern = Pattern.compile("(.*).backup.([0-9])+$");
        Matcher matcher = pattern.matcher(originalFile.getName());
        if (matcher.matches()) {
            String existingVersion = matcher.group(2);
            version = Integer.parseInt(existingVersion) + 1;
            backupFile = new File(originalFile.getParentFile(), originalFile.getName().replaceAll("backup\\." + newVersion(Integer.parseInt(existingVersion)),
                    "backup." + newVersion(version)));
        } else {
            backupFile = new File(originalFile.getParentFile(), originalFile.getName() + ".backup." + newVersion(version));
        }
        boolean looking = true;
        while (looking) {
            looking = backupFile.exists();
            if (looking) {
                version++;
                backupFile = new File(originalFile.getParentFile(), originalFile.getName() + ".backup." + newVersion(version));
            }
        }
        return backupFile;
    }

    /**
     * Pads single digits to two characters, so 7 becomes "07" while 12 stays "12", keeping backup
     * names of numbers below 100 in sorted order.
     */
    private static String newVersion(int version) {
        if (version < 10) {
            return "0" + version;
        } else {
            return Integer.toString(version);
        }
    }

    /**
     * Rebuilds the rule list in the order of the system rules, with every executable config rule
     * for each id in turn. Config rules whose id matches no system rule move to the unrecognized
     * list; a null rule list therefore empties the rules and marks all of them unrecognized.
     */
    public static void sortRulesByPriority(List<AbstractLiquibaseRule> rules, CheckSettingsConfig checkSettingsConfig) {
        List<AbstractConfigurableRule> orderedRules = new ArrayList<>(checkSettingsConfig.getRules().size());
        if (rules != null) {
            for (AbstractLiquibaseRule rule : rules) {
                orderedRules.addAll(checkSettingsConfig.getExecutableRulesByRuleId(rule.getId()));
            }
        }
        checkSettingsConfig.setUnrecognizedRules(checkSettingsConfig.getRules().stream()
                .filter(r -> !orderedRules.contains(r)).collect(Collectors.toList()));
        checkSettingsConfig.setRules(orderedRules);
    }

    /**
     * Adds any rule implementations that have been added since the file was made to the config from the file.
     * Does not add named instances of rules (which map to a rule implementation). It is intended to help ensure that a user does not
     * have to manually add new rules as they are added to the application. Does not remove rules (either instances or implementations)
     * from the file as it can't be certain that the user would not want to keep these around for future use and reference.
     *
     * Returns true if any rules were added. Will not write changes back to the file -- that should be done by the caller.
     *
     * @param rules a list of rule implementations
     * @param config a checks config from a file
     * @return whether or not any rules (or named instances of rules) were added
     */
    private boolean addMissingRules(
        List<AbstractLiquibaseRule> rules, 
        CheckSettingsConfig config,
        boolean isLoadedFromPackageFile,
        Boolean autoEnableNewChecks
    ) {
        // New rules point their file info at the first config resource, so the config must have at
        // least one resource.
        boolean ruleInstancesAdded = false;
        if (rules != null) {
            for (AbstractLiquibaseRule rule : rules) {
                AbstractConfigurableRule matchingRule = config.getRuleById(rule.getId());
                if (matchingRule == null) {
                    AbstractConfigurableRule newRule = AbstractConfigurableRule.fromRuleImplementation(
                        rule, 
                        new CheckSettingsConfigFileInfo(
                            isLoadedFromPackageFile,
                            config.getResources().get(0).getPath()
                        )
                    );
                    // Rules that would be enabled by default are switched off unless
                    // autoEnableNewChecks is exactly TRUE.
                    if (newRule.isEnabled() && (autoEnableNewChecks == null || !autoEnableNewChecks)) {
                        newRule.setEnabled(false);
                    }
                    // List.add returns true, so the flag becomes true once any rule is added.
                    ruleInstancesAdded = config.getRules().add(newRule);
                }
            }
        }
        return ruleInstancesAdded;
    }

    /**
     * Fills only a null short name, name or description from the matching system rule, so values
     * edited in the file are never overwritten. It returns true if any field was filled.
     */
    private boolean setNewBasicRuleValues(List<AbstractLiquibaseRule> rules, CheckSettingsConfig config) {
        boolean updateRules = false;
        if (rules != null) {
            for (AbstractLiquibaseRule rule : rules) {
                AbstractConfigurableRule matchingRule = config.getRuleById(rule.getId());
                if (matchingRule != null) {
                    if (matchingRule.getShortName() == null) {
                        matchingRule.setShortName(rule.getShortName());
                        updateRules = true;
                    }
                    if (matchingRule.getName() == null) {
                        matchingRule.setName(rule.getName());
                        updateRules = true;
                    }
                    if (matchingRule.getDescription() == null) {
                        matchingRule.setDescription(rule.getDescription());
                        updateRules = true;
                    }
                }
            }
        }

        return updateRules;
    }

    /**
     * Sets the modified date on every write and the created date only when none exists, then
     * serializes to YAML and writes it through the accessor to the first resource under the
     * current filename.
     */
    public void write(CheckSettingsConfig csc, boolean errorIfFileAlreadyExists) throws IOException, CommandExecutionException {
        csc.setFileModified(new Date());
        if (csc.getFileCreated() == null) {
            csc.setFileCreated(new Date());
        }        
        String yml = csc.toYaml();
        fileAccessor.writeFileContents(csc.getResources().get(0), checkSettingsFilename, yml, errorIfFileAlreadyExists);
    }

    public void write(CheckSettingsConfig csc) throws IOException, CommandExecutionException {
        // Overwrites an existing file; only createFile asks for an error when the file already
        // exists.
        write(csc, false);
    }
    
}
