/*
 * Holds checks settings parsed from YAML. fromFileAccessorDTO either turns each "rules" entry into
 * a BasicRule or a DynamicRule, or, for a checks-package file, reads each named package's files
 * through CheckSettingsConfigHelper and merges their rules, resources and DTOs into one
 * CheckPackagesConfig. A shared set of processed paths keeps a file from being read twice while
 * packages are read. Lookups by id, short name, wildcard and chain status all filter the rules
 * list. toYaml writes the version, the dates, the rules and then the unrecognized rules.
 */
package com.dradedex.liquibase.ext.checks.config.model;

import com.dradedex.liquibase.ext.checks.config.CheckSettingsConfigHelper;
import com.dradedex.liquibase.ext.checks.config.CheckSettingsConfigYaml;
import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.FileAccessorDTO;
import com.dradedex.liquibase.ext.command.checks.AbstractChecksCommandStep;
import com.dradedex.liquibase.ext.command.checks.ChecksPackageNotFoundException;
import com.dradedex.liquibase.ext.reports.checks.ChecksRunReportParameters;
import com.dradedex.liquibase.ext.rules.api.SeverityEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.exception.CommandExecutionException;
import liquibase.resource.Resource;
import liquibase.util.StringUtil;

import lombok.Getter;
import lombok.Setter;

/**
 * The checks settings: the configured rule entries of one settings file, or of all settings files of the checks
 * packages named.
 */
public class CheckSettingsConfig {

    /**
     * toYaml writes this when no version is set, and generateDefaultConfigFromRules always uses
     * it.
     */
    private static final String CURRENT_VERSION = "1.1";

    @Getter
    @Setter
    private String version;
    @Getter
    @Setter
    private Date fileCreated;
    @Getter
    @Setter
    private Date fileModified;
    /**
     * The setter comes from Lombok, but the getter is written by hand below.
     */
    @Setter
    private List<AbstractConfigurableRule> rules = new ArrayList<>();
    /**
     * None of the readers here fill this list. toYaml writes its entries after the recognized
     * rules.
     */
    @Getter
    @Setter
    private List<AbstractConfigurableRule> unrecognizedRules = new ArrayList<>();
    /**
     * For a package config this holds the resources of the files loaded, not the package file
     * itself. readPackages adds that file to dtos only.
     */
    @Getter
    private final List<Resource> resources = new ArrayList<>();
    /**
     * Holds every DTO read, the package file included, so outputWarningMessage can reach each
     * warning.
     */
    private final List<FileAccessorDTO> dtos = new ArrayList<>();

    /**
     * Decided by the runtime subclass, not by the DTO's isPackageFile flag.
     */
    public boolean isPackageFile() {
        return this instanceof CheckPackagesConfig;
    }

    /**
     * Reads the settings from the contents of a settings file, or, for a checks-package file, from the settings
     * files of the packages named in packageNames (all packages when none is named).
     */
    public static CheckSettingsConfig fromFileAccessorDTO(FileAccessorDTO dto, String packageNames, boolean fromPackage,
                                                          Set<String> processedFilenames,
                                                          ChecksRunReportParameters checksRunReportParameters,
                                                          Boolean autoUpdate, Boolean autoEnableNewChecks) throws IOException, CommandExecutionException {
        Map<String, Object> contents = new CheckSettingsConfigYaml().loadUntagged(dto.getOriginalContents());
        if (dto.isPackageFile) {
            return readPackages(dto, contents, packageNames, processedFilenames, checksRunReportParameters, autoUpdate, autoEnableNewChecks);
        }
        CheckSettingsConfig config = new CheckSettingsConfig();
        config.resources.add(dto.resource);
        config.dtos.add(dto);
        // The version is kept as text whatever YAML type it was parsed as. When it is missing, it
        // stays null and toYaml later writes CURRENT_VERSION.
        config.version = contents.get("version") == null ? null : String.valueOf(contents.get("version"));
        // toDate keeps only values already parsed as Date. Anything else becomes null.
        config.fileCreated = toDate(contents.get("fileCreated"));
        config.fileModified = toDate(contents.get("fileModified"));
        // Every rule read from this file shares this one file-info object.
        CheckSettingsConfigFileInfo fileInfo = new CheckSettingsConfigFileInfo(fromPackage, dto.resource.getPath());
        // A file with no "rules" key gives a config with no rules.
        List<Map<String, Object>> entries = (List<Map<String, Object>>) contents.get("rules");
        if (entries != null) {
            for (Map<String, Object> entry : entries) {
                config.rules.add(ruleFromMap(entry, fileInfo));
            }
        }
        return config;
    }

    private static CheckSettingsConfig readPackages(FileAccessorDTO dto, Map<String, Object> contents, String packageNames,
                                                    Set<String> processedFilenames,
                                                    ChecksRunReportParameters checksRunReportParameters,
                                                    Boolean autoUpdate, Boolean autoEnableNewChecks) throws IOException, CommandExecutionException {
        // The key is matched ignoring case, so "ChecksPackages" is also found. When it is missing,
        // there are no packages.
        List<Map<String, Object>> packages = (List<Map<String, Object>>) contents.entrySet().stream()
                .filter(e -> "checksPackages".equalsIgnoreCase(e.getKey())).findFirst().map(Map.Entry::getValue).orElse(null);
        if (packages == null) {
            packages = new ArrayList<>();
        }
        // With no names given, every package is loaded in file order. Otherwise "a, b" is split
        // and trimmed into "a" and "b".
        List<String> namesToLoad = StringUtil.isEmpty(packageNames)
                ? packages.stream().map(p -> String.valueOf(p.get("name"))).collect(Collectors.toList())
                : StringUtil.splitAndTrim(packageNames, ",");
        // The package file's own path is added first, so a package that lists that file skips it.
        Set<String> seen = processedFilenames == null ? new LinkedHashSet<>() : processedFilenames;
        seen.add(dto.resource.getPath());

        CheckSettingsConfig config = new CheckPackagesConfig();
        config.dtos.add(dto);
        for (String name : namesToLoad) {
            // Package names are matched exactly, with case, and an unknown name throws
            // ChecksPackageNotFoundException.
            Map<String, Object> thePackage = packages.stream().filter(p -> name.equals(String.valueOf(p.get("name"))))
                    .findFirst()
                    .orElseThrow(() -> new ChecksPackageNotFoundException("The checks package '" + name
                            + "' was not found in '" + dto.resource.getPath() + "'."));
            List<String> files = (List<String>) thePackage.get("files");
            for (String file : files == null ? new ArrayList<String>() : files) {
                // Set.add returns false for a path already read, so a file listed by two packages
                // adds its rules only once.
                if (!seen.add(file)) {
                    continue;
                }
                // The shared seen set is passed on, so any packages reached through this file skip
                // the same paths. A null result adds nothing.
                CheckSettingsConfig fileConfig = new CheckSettingsConfigHelper(file, autoUpdate, autoEnableNewChecks, checksRunReportParameters)
                        .read(AbstractChecksCommandStep.listAllRules(), null, true, seen);
                if (fileConfig != null) {
                    config.rules.addAll(fileConfig.getRules());
                    config.resources.addAll(fileConfig.getResources());
                    config.dtos.addAll(fileConfig.dtos);
                    // Takes the first non-null version among the loaded files, in the order they
                    // are read.
                    if (config.version == null) {
                        config.version = fileConfig.getVersion();
                    }
                }
            }
        }
        return config;
    }

    private static AbstractConfigurableRule ruleFromMap(Map<String, Object> entry, CheckSettingsConfigFileInfo fileInfo) {
        // Only "true", in any case, enables the rule. A missing value becomes "null" and so false.
        boolean enabled = Boolean.parseBoolean(String.valueOf(entry.get(AbstractConfigurableRule.Fields.enabled)));
        Object severityValue = entry.get(AbstractConfigurableRule.Fields.severity);
        // A missing severity becomes INFO.
        SeverityEnum severity = severityValue == null ? SeverityEnum.INFO : SeverityEnum.fromYamlFile(severityValue);
        // The id is required: a missing or malformed id makes UUID.fromString throw
        // IllegalArgumentException.
        UUID id = UUID.fromString(String.valueOf(entry.get(AbstractConfigurableRule.Fields.id)));
        String shortName = (String) entry.get(AbstractConfigurableRule.Fields.shortName);
        String name = (String) entry.get(AbstractConfigurableRule.Fields.name);
        String description = (String) entry.get(AbstractConfigurableRule.Fields.description);
        // The presence of the key alone decides the type. "parameters:" with no list still gives a
        // DynamicRule, just without parameters.
        if (!entry.containsKey("parameters")) {
            return new BasicRule(enabled, severity, id, shortName, name, description, fileInfo);
        }
        Object parentRuleId = entry.get("parentRuleId");
        List<DynamicRuleParameter> parameters = new ArrayList<>();
        List<Map<String, Object>> parameterEntries = (List<Map<String, Object>>) entry.get("parameters");
        if (parameterEntries != null) {
            for (Map<String, Object> parameterEntry : parameterEntries) {
                // The parameter name must equal a constant name exactly, or valueOf throws. The
                // value is kept as parsed and is not run through a getter.
                parameters.add(new DynamicRuleParameter(
                        DynamicRuleParameterEnum.valueOf(String.valueOf(parameterEntry.get("parameter"))),
                        parameterEntry.get("value")));
            }
        }
        return new DynamicRule(enabled, severity, id, shortName, name, description,
                parentRuleId == null ? null : UUID.fromString(String.valueOf(parentRuleId)), parameters, fileInfo);
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        return null;
    }

    /**
     * @return the settings holding every rule with its defaults
     */
    public static CheckSettingsConfig generateDefaultConfigFromRules(List<AbstractLiquibaseRule> rules, Resource resource) {
        // The file dates stay null, and each rule is converted with a null second argument.
        CheckSettingsConfig config = new CheckSettingsConfig();
        config.version = CURRENT_VERSION;
        config.resources.add(resource);
        for (AbstractLiquibaseRule rule : rules) {
            config.rules.add(AbstractConfigurableRule.fromRuleImplementation(rule, null));
        }
        return config;
    }

    public static Optional<AbstractConfigurableRule> findRuleById(List<AbstractConfigurableRule> rules, UUID id) {
        // Returns only the first entry with a matching id.
        return rules.stream().filter(r -> id.equals(r.getId())).findFirst();
    }

    /**
     * @return every entry, chains included
     */
    public List<AbstractConfigurableRule> getRules() {
        // This returns the live list, so changes made to it change this config.
        return rules;
    }

    /**
     * Only false builds a new list, without the chained dynamic rules. True returns the live list.
     */
    public List<AbstractConfigurableRule> getRules(boolean includeChains) {
        if (includeChains) {
            return rules;
        }
        return rules.stream().filter(r -> !isChain(r)).collect(Collectors.toList());
    }

    public List<AbstractConfigurableRule> getChainedRules() {
        return rules.stream().filter(CheckSettingsConfig::isChain).collect(Collectors.toList());
    }

    private static boolean isChain(AbstractConfigurableRule rule) {
        return rule instanceof DynamicRule && ((DynamicRule) rule).isChained();
    }

    /**
     * Gives null when no rule has the id.
     */
    public AbstractConfigurableRule getRuleById(UUID id) {
        return findRuleById(rules, id).orElse(null);
    }

    /**
     * @return the entries of the rule with this id and the copies made of it
     */
    public List<AbstractConfigurableRule> getExecutableRulesByRuleId(UUID id) {
        // For example, the id of rule X returns X together with every DynamicRule whose
        // parentRuleId is X.
        return rules.stream()
                .filter(r -> id.equals(r.getId()) || (r instanceof DynamicRule && id.equals(((DynamicRule) r).getParentRuleId())))
                .collect(Collectors.toList());
    }

    public AbstractConfigurableRule getRuleByShortName(String shortName) {
        // The match ignores case and returns the first hit. Entries with no short name are
        // skipped.
        return rules.stream().filter(r -> r.getShortName() != null && r.getShortName().equalsIgnoreCase(shortName))
                .findFirst().orElse(null);
    }

    public DynamicRule getDynamicRuleByShortName(String shortName) {
        AbstractConfigurableRule rule = getRuleByShortName(shortName);
        // Gives null both when nothing matches and when the first match is a BasicRule.
        return rule instanceof DynamicRule ? (DynamicRule) rule : null;
    }

    /**
     * @throws CommandExecutionException "Check '&lt;shortName&gt;' " followed by errorTail, when no configurable
     *                                   check has this short name
     */
    public DynamicRule getDynamicConfigurableRuleByShortName(String shortName, String errorTail) throws CommandExecutionException {
        DynamicRule rule = getDynamicRuleByShortName(shortName);
        if (rule == null) {
            throw new CommandExecutionException("Check '" + shortName + "' " + errorTail);
        }
        return rule;
    }

    /**
     * @param search a short name in which '*' stands for any characters and '?' for one
     */
    public Set<AbstractConfigurableRule> getRulesByShortNameWildcardSearch(String search) {
        // Every character except * and ? is quoted. So "sql*?" becomes the quoted letters followed
        // by ".*.", which matches "sqlX" but not "sql", and a "." in the search matches only a
        // dot.
        StringBuilder regex = new StringBuilder();
        for (char c : search.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // Matching ignores case and must cover the whole short name. The LinkedHashSet keeps the
        // rules' order.
        Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
        return rules.stream().filter(r -> r.getShortName() != null && pattern.matcher(r.getShortName()).matches())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Shows, once, the warnings gathered while reading the files (backups made).
     */
    public void outputWarningMessage() {
        for (FileAccessorDTO dto : dtos) {
            if (dto.warningMessage != null) {
                Scope.getCurrentScope().getUI().sendMessage(dto.warningMessage);
                // Clearing the message after sending it means a second call shows nothing.
                dto.warningMessage = null;
            }
        }
    }

    public String toYaml() {
        Map<String, Object> contents = new LinkedHashMap<>();
        // the current format is written, so a rewritten unversioned file is not converted again
        contents.put("version", StringUtil.isEmpty(version) ? CURRENT_VERSION : version);
        // The dates are written even when they are null.
        contents.put("fileCreated", fileCreated);
        contents.put("fileModified", fileModified);
        List<Map<String, Object>> entries = new ArrayList<>();
        for (AbstractConfigurableRule rule : rules) {
            entries.add(ruleToMap(rule));
        }
        // Unrecognized entries are written after the recognized ones, so they are kept when the
        // file is rewritten.
        for (AbstractConfigurableRule rule : unrecognizedRules) {
            entries.add(ruleToMap(rule));
        }
        contents.put("rules", entries);
        return new CheckSettingsConfigYaml().dump(contents);
    }

    private static Map<String, Object> ruleToMap(AbstractConfigurableRule rule) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put(AbstractConfigurableRule.Fields.enabled, rule.isEnabled());
        // Severity is written by constant name. A null is written as null, which ruleFromMap reads
        // back as INFO.
        entry.put(AbstractConfigurableRule.Fields.severity, rule.getSeverity() == null ? null : rule.getSeverity().name());
        entry.put(AbstractConfigurableRule.Fields.id, String.valueOf(rule.getId()));
        entry.put(AbstractConfigurableRule.Fields.shortName, rule.getShortName());
        entry.put(AbstractConfigurableRule.Fields.name, rule.getName());
        entry.put(AbstractConfigurableRule.Fields.description, rule.getDescription());
        if (rule instanceof DynamicRule) {
            DynamicRule dr = (DynamicRule) rule;
            // parentRuleId is written only for copies, matching the optional read in ruleFromMap.
            if (dr.getParentRuleId() != null) {
                entry.put("parentRuleId", dr.getParentRuleId().toString());
            }
            List<Map<String, Object>> parameters = new ArrayList<>();
            // Every DynamicRule gets a "parameters" key, even an empty one, so ruleFromMap reads
            // it back as a DynamicRule.
            for (DynamicRuleParameter parameter : dr.getParameters() == null ? new ArrayList<DynamicRuleParameter>() : dr.getParameters()) {
                Map<String, Object> parameterEntry = new LinkedHashMap<>();
                parameterEntry.put("parameter", parameter.getParameter());
                parameterEntry.put("value", toYamlValue(parameter.getValue()));
                parameters.add(parameterEntry);
            }
            entry.put("parameters", parameters);
        }
        return entry;
    }

    private static Object toYamlValue(Object value) {
        // Enums are written by name, and collections are joined with commas and no spaces, so [A,
        // B] becomes "A,B". Other values are written unchanged.
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.joining(","));
        }
        return value;
    }
}
