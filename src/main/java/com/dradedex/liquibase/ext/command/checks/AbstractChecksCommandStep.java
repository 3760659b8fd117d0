/*
 * Selects, expands and filters policy-check rules for the checks command steps, and holds shared
 * helpers for severity prompts, help text, license checks and file checks. A comma-separated list
 * of check names, where a leading "!" marks an exclusion, is split into include and exclude sets.
 * The include names are resolved against the settings config, chained rules are optionally
 * expanded to the checks they contain, and the excluded rules are removed last. Static lookups
 * over every rule registered with the service locator support matching rules by exact or wildcard
 * short name. Subclasses inherit a Pro-license gate in validate and the help footer set in
 * adjustCommandDefinition.
 */
package com.dradedex.liquibase.ext.command.checks;

import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.rules.api.SeverityEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractChainedChecksRule;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;
import com.dradedex.liquibase.ext.util.ResourceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.CommandValidationException;
import liquibase.license.LicenseServiceUtils;
import liquibase.resource.Resource;
import liquibase.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractChecksCommandStep extends AbstractCommandStep {

    /**
     * Shown when the severity prompt gets null input, so it lists both the numeric and the named
     * options.
     */
    private static final String NULL_INPUT_EXCEPTION_MESSAGE = "WARNING:  Severity value '' is not valid.  Options: '0', '1', '2', '3', '4', 'INFO', 'MINOR', 'MAJOR', 'CRITICAL', 'BLOCKER'";
    /**
     * Format string filled with the rejected numeric input; it lists only the numeric options.
     */
    private static final String WRONG_NUMBER_INPUT_EXCEPTION_MESSAGE = "WARNING:  Severity value '%s' is not valid.  Options: '0', '1', '2', '3', '4'";
    /**
     * Format string filled with the rejected text input; it lists only the named options.
     */
    private static final String WRONG_STRING_INPUT_EXCEPTION_MESSAGE = "WARNING:  Severity value '%s' is not valid.  Options: 'INFO', 'MINOR', 'MAJOR', 'CRITICAL', 'BLOCKER'";


    /**
     * Same as the five-argument overload with expandChains set to true, so included chained rules
     * are always expanded to the checks they contain.
     */
    public static List<AbstractConfigurableRule> determineRulesToRun(CheckSettingsConfig config, String checkNameWildcardSearchToRunList,
                                                                     boolean includeChains,
                                                                     boolean wildcardSearch) throws CommandExecutionException {
        return determineRulesToRun(config, checkNameWildcardSearchToRunList, includeChains, true, wildcardSearch);
    }

    /**
     * With an empty list this returns config.getRules(includeChains) unchanged. Otherwise the
     * result keeps insertion order through a LinkedHashSet, so a rule matched twice appears once,
     * at its first position. Unknown names, or a name both included and excluded, raise
     * CommandExecutionException.
     */
    public static List<AbstractConfigurableRule> determineRulesToRun(CheckSettingsConfig config, String checkNameWildcardSearchToRunList,
                                                                     boolean includeChains, boolean expandChains, boolean wildcardSearch) throws CommandExecutionException {
        if (StringUtil.isEmpty(checkNameWildcardSearchToRunList)) {
            return config.getRules(includeChains);
        }

        // Example: "a, !b ,c" splits on commas and trims to ["a", "!b", "c"], which gives include
        // {a, c} and exclude {b}.
        List<String> checkNamesToRun = Arrays.stream(checkNameWildcardSearchToRunList.split(","))
                .map(String::trim)
                .collect(Collectors.toList());

        Set<String> rulesToInclude = new LinkedHashSet<>();
        Set<String> rulesToExclude = new LinkedHashSet<>();

        for (String checkNameToRun : checkNamesToRun) {
            if (checkNameToRun.startsWith("!")) {
                // The "!" is stripped, so "!b" is later matched as "b". An entry of just "!" adds
                // an empty name.
                rulesToExclude.add(checkNameToRun.substring(1));
            } else {
                rulesToInclude.add(checkNameToRun);
            }
        }

        // Example: "a,!a" puts "a" in both sets, so the call fails here before any lookup takes
        // place.
        Set<String> intersection = rulesToInclude.stream().filter(rulesToExclude::contains).collect(Collectors.toSet());

        if (!intersection.isEmpty()) {
            throw new CommandExecutionException("The following rules were marked as both included and excluded: " + StringUtil.join(intersection, ", "));
        }

        LinkedHashSet<AbstractConfigurableRule> rulesToRun = new LinkedHashSet<>(checkNamesToRun.size());

        // With exclusions only, such as "!a,!b", the starting set is every rule from
        // config.getRules(includeChains). The exclusions are then removed from it.
        if (rulesToInclude.isEmpty()) {
            rulesToRun.addAll(config.getRules(includeChains));
        } else {
            // Throws if any include name (or wildcard pattern) matches nothing; all such names are
            // reported in one message.
            List<AbstractConfigurableRule> rulesList = convertShortNameListToRuleList(rulesToInclude, config, wildcardSearch);

            // Start with all the rules that were explicitly added
            List<AbstractConfigurableRule> expandedRules = new ArrayList<>(rulesList);

            // AbstractChainedChecksRules need to be resolved to their individual checks, but should not be run directly
            if (expandChains) {
                // Only enabled chained DynamicRules are expanded. Their member checks are appended
                // after the explicit rules, and the chain itself is dropped unless includeChains
                // is set. A disabled chain stays in the list as it is.
                rulesList
                    .forEach(r -> {
                        if (r instanceof DynamicRule) {
                            DynamicRule dr = (DynamicRule) r;
                            if (dr.isChained() && dr.isEnabled()) {
                                expandChainedCheck(config, dr, expandedRules);
                                if (!includeChains) {
                                    expandedRules.remove(dr);
                                }
                            }
                        }
                    });
            }

            // The explicit rules come first, in request order, then the checks pulled in from
            // chains.
            rulesToRun.addAll(expandedRules);
        }

        if (!rulesToExclude.isEmpty()) {
            // Exclusions are resolved with the same lookup, so an unknown excluded name also
            // throws. An excluded name that matches a rule not in the set does nothing.
            convertShortNameListToRuleList(rulesToExclude, config, wildcardSearch).forEach(rulesToRun::remove);
        }

        return new ArrayList<>(rulesToRun);
    }

    /**
     * Like determineRulesToRun, but keeps only chained rules and never expands them. An empty list
     * returns config.getChainedRules().
     */
    public static List<AbstractConfigurableRule> determineChainedRulesToRun(CheckSettingsConfig config, String checkNameToRunList, boolean wildcardSearch) throws CommandExecutionException {
        if (StringUtil.isEmpty(checkNameToRunList)) {
            return config.getChainedRules();
        }

        List<String> checkNamesToRun = Arrays.stream(checkNameToRunList.split(","))
                .map(String::trim)
                .collect(Collectors.toList());

        Set<String> rulesToInclude = new LinkedHashSet<>();
        Set<String> rulesToExclude = new LinkedHashSet<>();

        for (String checkNameToRun : checkNamesToRun) {
            if (checkNameToRun.startsWith("!")) {
                rulesToExclude.add(checkNameToRun.substring(1));
            } else {
                rulesToInclude.add(checkNameToRun);
            }
        }

        // The same include/exclude conflict check as in determineRulesToRun, e.g. "x,!x" fails.
        Set<String> intersection = rulesToInclude.stream().filter(rulesToExclude::contains).collect(Collectors.toSet());

        if (!intersection.isEmpty()) {
            throw new CommandExecutionException("The following rules were marked as both included and excluded: " + StringUtil.join(intersection, ", "));
        }

        LinkedHashSet<AbstractConfigurableRule> rulesToRun = new LinkedHashSet<>(checkNamesToRun.size());

        // With exclusions only, this starts from the chained rules.
        if (rulesToInclude.isEmpty()) {
            rulesToRun.addAll(config.getChainedRules());
        } else {
            // Unknown include names still throw here, even though non-chained matches are dropped
            // just below.
            List<AbstractConfigurableRule> rulesList = convertShortNameListToRuleList(rulesToInclude, config, wildcardSearch);

            // Keep only the explicitly added rules that are chained
            List<AbstractConfigurableRule> chainedRules = new ArrayList<>();

            // Unlike determineRulesToRun, this does not check isEnabled, so disabled chains are
            // kept. Non-chained rules that were named explicitly are skipped without an error.
            rulesList
                .forEach(r -> {
                    if (r instanceof DynamicRule) {
                        DynamicRule dr = (DynamicRule) r;
                        if (dr.isChained()) {
                            chainedRules.add(r);
                        }
                    }
                });

            rulesToRun.addAll(chainedRules);
        }

        if (!rulesToExclude.isEmpty()) {
            // Excluded names may match non-chained rules, which are simply not in the set.
            convertShortNameListToRuleList(rulesToExclude, config, wildcardSearch).forEach(rulesToRun::remove);
        }

        return new ArrayList<>(rulesToRun);
    }

    // Given a DynamicRule that is chained, recursively expand to find the other checks in the
    // chain and add to a List (if they're not already in the list)
    private static void expandChainedCheck(CheckSettingsConfig config, DynamicRule dr, List<AbstractConfigurableRule> rulesList) {
        // Chain member names that config.getRuleByShortName cannot resolve are skipped without an
        // error. Nested chains are recursed into before this chain's own leaf checks are appended,
        // so the nested leaves come earlier in rulesList and the nested chain rule itself is never
        // added.
        List<String> checks = dr.listChecksInChain();
        List<AbstractConfigurableRule> newList = new ArrayList<>();
        checks.forEach(c -> {
            AbstractConfigurableRule foundRule = config.getRuleByShortName(c);
            if (foundRule != null) {
                if (foundRule instanceof DynamicRule && ((DynamicRule) foundRule).isChained()) {
                    // We found a chain!  Recursive call on this rule
                    expandChainedCheck(config, (DynamicRule) foundRule, rulesList);
                } else {
                    // We found a real rule.  Add it to newList
                    newList.add(foundRule);
                }
            }
        });
        // Add all the checks that were found to the rulesList.  Don't add duplicates.
        newList.forEach(newRule -> {
            // The contains check stops a check shared by two chains, or already named explicitly,
            // from being listed twice.
            if (!rulesList.contains(newRule)) {
                rulesList.add(newRule);
            }
        });
    }

    /**
     * Resolves each name to one rule (exact lookup) or to the set returned by the wildcard lookup.
     * Unknown names are collected rather than thrown one at a time, so a single exception lists
     * all of them, e.g. "One or more specified checks not found: 'x', 'y'". Overlapping wildcard
     * patterns can add the same rule more than once, and callers remove such repeats through their
     * LinkedHashSet.
     */
    private static List<AbstractConfigurableRule> convertShortNameListToRuleList(Set<String> ruleNames, CheckSettingsConfig config, boolean wildcardSearch) throws CommandExecutionException {
        List<AbstractConfigurableRule> returnList = new ArrayList<>(ruleNames.size());
        List<String> unknownRules = new ArrayList<>();

        for (String ruleName : ruleNames) {
            Set<? extends AbstractConfigurableRule> foundRules;
            if (wildcardSearch) {
                foundRules = config.getRulesByShortNameWildcardSearch(ruleName);
            } else {
                AbstractConfigurableRule ruleByShortName = config.getRuleByShortName(ruleName);
                if (ruleByShortName != null) {
                    foundRules = Collections.singleton(ruleByShortName);
                } else {
                    foundRules = null;
                }
            }

            // Covers both the null set from a failed exact lookup and an empty wildcard result.
            if (CollectionUtils.isEmpty(foundRules)) {
                unknownRules.add(ruleName);
            } else {
                returnList.addAll(foundRules);
            }
        }

        if (!unknownRules.isEmpty()) {
            throw new CommandExecutionException("One or more specified checks not found: '" + StringUtil.join(unknownRules, "', '") + "'. Please check your arguments and try again.");
        }

        return returnList;
    }

    /**
     * Prints only the given checks by calling the show step's table writer inside a child Scope.
     * Example: ["a","b"] becomes "a,b" and is placed under the check-name argument's key.
     */
    public static void showFilteredTable(CommandResultsBuilder resultsBuilder, List<String> modifiedChecks, CheckSettingsConfig config) throws Exception {
        String checkNamesToPrint = StringUtils.join(modifiedChecks, ",");
        Map<String, Object> scopeValues = new HashMap<>();
        scopeValues.put(ChecksCopyCommandStep.CHECK_NAME_ARG.getName(), checkNamesToPrint);
        // The value is set both under the bare argument name and under the
        // "liquibase.command."-prefixed key, so the show step finds it under either key.
        scopeValues.put("liquibase.command." + ChecksCopyCommandStep.CHECK_NAME_ARG.getName(), checkNamesToPrint);
        Scope.child(scopeValues, (Scope.ScopedRunner) () ->
          ChecksShowCommandStep.writeTableToOutput(resultsBuilder, config, true)
        );
    }

    /**
     * Severity-customizing commands ("checks customize" and "checks copy") get an extra block in
     * the footer that maps each severity name to its return code.
     */
    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        super.adjustCommandDefinition(commandDefinition);
        String customizeHelp = "";
        if (isSeverityModificationCommand(commandDefinition)) {
            customizeHelp = "The severity level of a check can be customized to determine its return codes:" + System.lineSeparator() +
                "Enter \"INFO\" for return code: 0" + System.lineSeparator() +
                "Enter \"MINOR\" for return code: 1" + System.lineSeparator() +
                "Enter \"MAJOR\" for return code: 2" + System.lineSeparator() +
                "Enter \"CRITICAL\" for return code: 3" + System.lineSeparator() +
                "Enter \"BLOCKER\" for return code: 4" + System.lineSeparator() +
                System.lineSeparator();
        }
        commandDefinition.setHelpFooter("\n" + "NOTES" + "\n" +
                        customizeHelp +
                        "Liquibase Pro users can enable and customize as many rules as they want!" +
                        System.lineSeparator() +
                        "Learn more about Liquibase Policy Checks at:" +
                        System.lineSeparator() +
                        "https://docs.ralvizo.com/policy-checks" +
                        System.lineSeparator() +
                        "Get your FREE Pro trial today " +
                        "https://ralvizo.com/trial" +
                        " and add it to your defaults file or use in an Environment variable."
        );
        // For those two commands the finished footer is also used as the group help footer.
        if (isSeverityModificationCommand(commandDefinition)) {
            commandDefinition.setGroupHelpFooter(commandDefinition.getHelpFooter());
        }
    }

    // --Override if you want to ensure a certain license level or bypass the normal license check--
    @Override
    public void validate(CommandScope commandScope) throws CommandValidationException {
        // Runs before super.validate, so a command that needs a Pro license fails on the license
        // before any other validation.
        if (commandRequiresProLicense()) {
            LicenseServiceUtils.checkProLicenseAndThrowException(commandScope.getCommand().getName());
        }
        super.validate(commandScope);
    }

    /**
     * Returns true here, so every subclass needs a Pro license unless it overrides this method to
     * return false.
     */
    public boolean commandRequiresProLicense() {
        return true;
    }

    /**
     * True only when the integration argument equals "maven" in any letter case and no checks
     * settings file was given.
     */
    protected boolean isMavenIntegration(CommandResultsBuilder resultsBuilder) {
        final CommandScope commandScope = resultsBuilder.getCommandScope();
        String integration = commandScope.getConfiguredValue(ChecksRunCommandStep.CHECKS_INTEGRATION_ARG).getValue();
        String checksSettingsFile = commandScope.getConfiguredValue(ChecksRunCommandStep.CHECKS_SETTINGS_FILE_ARG).getValue();

        return (integration.equalsIgnoreCase("maven") && StringUtil.isEmpty(checksSettingsFile));
    }


    /**
     * Example: the name array ["checks","copy"] gives true, ["checks","show"] gives false, and a
     * one-element ["checks"] gives false because of the length guard.
     */
    private boolean isSeverityModificationCommand(CommandDefinition commandDefinition) {
        return commandDefinition.getName().length > 1 && commandDefinition.getName()[0].equals("checks")
                && (commandDefinition.getName()[1].equals("customize") || commandDefinition.getName()[1].equals("copy"));
    }

    /**
     * A null config is allowed and does nothing. The message names the command by joining its
     * first defined name with spaces, e.g. ["checks","customize"] gives "checks customize".
     */
    protected void throwExceptionIfPackageFile (CheckSettingsConfig csc) throws CommandExecutionException {
        if (csc != null) {
            boolean isPackageFile = csc.isPackageFile();
            if (isPackageFile) {
                throw new CommandExecutionException("ERROR: The command \'" + StringUtil.join(defineCommandNames()[0], " ") + "\' cannot be used with a checks-package file. Please update the checks-settings-file property (LIQUIBASE_CHECKS_SETTINGS_FILE, --checks-settings-file, etc) to a different file.");
            }
        }
    }

    /**
     * Prompts with the current severity as the default and returns true only when a different
     * severity was stored on the rule, so callers can tell whether anything changed.
     */
    protected static boolean modifySeverity(AbstractConfigurableRule ruleToModify) {
        String currentValue = ruleToModify.getSeverity().toString();

        String severity = Scope.getCurrentScope().getUI().prompt("Set the Severity to return a code of 0-4 when triggered. (options: 'INFO'|0, 'MINOR'|1, 'MAJOR'|2, 'CRITICAL'|3, 'BLOCKER'|4)?", currentValue, (input, type) -> {
            final SeverityEnum[] enums = SeverityEnum.values();

            if (input == null) {
                throw new IllegalArgumentException(NULL_INPUT_EXCEPTION_MESSAGE);
            }

            // Numeric input is compared with each constant's exit value as a string, and the
            // constant's name is returned. For example, "2" yields the name of whichever constant
            // has exit value 2. A number with no match throws with the numeric-only message.
            if (StringUtil.isNumeric(input)) {
                return Arrays.stream(enums)
                        .filter(e -> input.equals(Integer.toString(e.getExitValue())))
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException(String.format(WRONG_NUMBER_INPUT_EXCEPTION_MESSAGE, input)))
                        .name();
            }

            // Text input is matched case-insensitively and normalized to the constant's exact
            // name, so "major" returns the name as declared. Unknown text throws with the
            // named-options message.
            return Arrays.stream(enums)
                    .filter(e -> input.equalsIgnoreCase(e.name()))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException(String.format(WRONG_STRING_INPUT_EXCEPTION_MESSAGE, input)))
                    .name();
        }, String.class);

        // The prompt returns a constant name, which is mapped back to the enum here. If the choice
        // equals the current severity, nothing is set and the method returns false.
        final SeverityEnum[] enums = SeverityEnum.values();
        Optional<SeverityEnum> severityEnum = Arrays.stream(enums)
                .filter(e -> severity.equalsIgnoreCase(e.name()))
                .findFirst();

        if (severityEnum.isPresent() && !ruleToModify.getSeverity().equals(severityEnum.get())) {
            ruleToModify.setSeverity(severityEnum.get());
            return true;
        }
        return false;
    }

    /**
     * Returns the rule this configured check was copied from. It fails with one message when no
     * parent exists among rules, and with the caller's parentRuleNotConfigurableErrorMessage when
     * the parent cannot be configured.
     */
    protected static AbstractLiquibaseRule findConfigurableParentRule (AbstractConfigurableRule configurableRule, List<AbstractLiquibaseRule> rules, String checkName, String parentRuleNotConfigurableErrorMessage) throws CommandExecutionException {
        Optional<AbstractLiquibaseRule> parentRuleOpt = configurableRule.findParentRule(rules);

        if (!parentRuleOpt.isPresent()) {
            throw new CommandExecutionException(
                System.lineSeparator() + System.lineSeparator() + "Check '" + checkName + "' was copied from a " +
                "rule which does " +
                "not exist.  Run 'liquibase checks show' to see a list of available checks.");
        }

        AbstractLiquibaseRule parentRule = parentRuleOpt.get();
        if (!parentRule.isConfigurable()) {
            throw new CommandExecutionException(
                System.lineSeparator() + System.lineSeparator() + "Check '" + checkName + "' " + parentRuleNotConfigurableErrorMessage + "." + System.lineSeparator() +
                "Run 'liquibase checks show' to see a list of all available checks and customization options for checks.");
        }

        return parentRule;
    }

    public static List<AbstractLiquibaseRule> listAllRules() {
        // Collects every AbstractLiquibaseRule instance registered with the current scope's
        // service locator and sorts them by their natural ordering.
        List<AbstractLiquibaseRule> rules = new ArrayList<>(Scope.getCurrentScope().getServiceLocator().findInstances(AbstractLiquibaseRule.class));
        Collections.sort(rules);
        return rules;
    }

    public static List<AbstractLiquibaseRule> listAllChainedRules() {
        List<AbstractLiquibaseRule> rules = new ArrayList<>(Scope.getCurrentScope().getServiceLocator().findInstances(AbstractLiquibaseRule.class));
        // Keeps only the registered rules that are AbstractChainedChecksRule instances, then sorts
        // them the same way as listAllRules.
        List<AbstractLiquibaseRule> chainedRules = rules.stream().filter(AbstractChainedChecksRule.class::isInstance).collect(Collectors.toList());
        Collections.sort(chainedRules);
        return chainedRules;
    }

    // Searches for an 'exact' match (case insensitive) for an AbstractLiquibaseRule, and returns it
    // If matching rule not found, throw a CommandExecutionException.  Calls findRuleByShortName(List<AbstractLiquibaseRule> rules, String shortName)
    public static AbstractLiquibaseRule findRuleByShortName(String shortName) throws CommandExecutionException {
        return findRuleByShortName(listAllRules(), shortName);
    }

    /**
     * Matches case-insensitively and returns the first match in list order, so with the sorted
     * list from listAllRules the earliest rule in sort order wins.
     */
    public static AbstractLiquibaseRule findRuleByShortName(List<AbstractLiquibaseRule> rules, String shortName) throws CommandExecutionException {
        Optional<AbstractLiquibaseRule> rule = rules
            .stream()
            .filter(r -> r.getShortName().equalsIgnoreCase(shortName))
            .findFirst();
        if (rule.isPresent()) {
            return rule.get();
        } else {
            throw new CommandExecutionException("\n\nCheck '" +  shortName + "' does not exist.  Run 'liquibase checks show' to see a list of available checks.");
        }
    }

    // Searches the provided List of AbstractLiquibaseRule for anything that matches the provided shortName with wildcard.
    // If one or more AbstractLiquibaseRules are found, return them in a List.
    // If matching rules not found, throw a CommandExecutionException.
    public static List<AbstractLiquibaseRule> findRulesByShortNameWildcardSearch(List<AbstractLiquibaseRule> rules, String shortName) throws CommandExecutionException {
        // Both the short name and the pattern are lowercased before FilenameUtils.wildcardMatch,
        // so matching ignores case and supports "*" and "?". A pattern with no wildcards acts as
        // an exact case-insensitive match.
        List<AbstractLiquibaseRule> collect = rules
                .stream()
                .filter(r -> FilenameUtils.wildcardMatch(r.getShortName().toLowerCase(), shortName.toLowerCase()))
                .collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(collect)) {
            return collect;
        } else {
            throw new CommandExecutionException("\n\nCheck '" +  shortName + "' does not exist.  Run 'liquibase checks show' to see a list of available checks.");
        }
    }

    /**
     * Appends to checksInChains the names of the non-chain checks inside every enabled chained
     * DynamicRule in rulesToRun, going into nested chains. Only names are gathered, and a member
     * name that resolves to no DynamicRule is added as a plain check.
     */
    public static void createListOfChecksInChains(List<AbstractConfigurableRule> rulesToRun, CheckSettingsConfig config, List<String> checksInChains) {
        rulesToRun
            .forEach(r -> {
                if (r instanceof DynamicRule) {
                    DynamicRule dr = (DynamicRule) r;
                    // This also applies at each recursion level, so a disabled nested chain adds
                    // none of its checks.
                    if (dr.isChained() && dr.isEnabled()) {
                        List<AbstractConfigurableRule> innerRules = new ArrayList<>();
                        List<String> checksInThisChain = dr.listChecksInChain();
                        checksInThisChain.forEach(innerCheck -> {
                            DynamicRule innerDynamic = config.getDynamicRuleByShortName(innerCheck);
                            if (innerDynamic != null && innerDynamic.isChained()) {
                                // We found another chain!  Add to a list so we can recursively call again.
                                innerRules.add(innerDynamic);
                            } else if (!checksInChains.contains(innerCheck)) {
                                // We found a real rule.  Add it to our List of checks that are chained.  Don't add duplicates
                                checksInChains.add(innerCheck);
                            }
                        });
                        // We may have one or more new lists of checks to examine.  Do it again and see if another or more inner chains exist.
                        createListOfChecksInChains(innerRules, config, checksInChains);
                    }
                }
            });
    }

    /**
     * An empty or null name is accepted without a check. A name that does not resolve to an
     * existing resource throws IllegalArgumentException, with argDesc filled into the message.
     */
    protected static void checkFileArgExistence(String fileNameArg, String argDesc) throws IllegalArgumentException {
        if (StringUtil.isEmpty(fileNameArg)) return;

        if (!doesFileExist(fileNameArg, argDesc)) {
            throw new IllegalArgumentException(String.format("%nERROR: The %s file specified at '%s' was not found.\nPlease specify a path including the filename in the CLI, by Environment variable, or other standard method."
                .concat("\nLearn more at https://docs.ralvizo.com/policy-checks"), argDesc, fileNameArg));
        }
    }

    /**
     * An IOException while getting the resource becomes an IllegalArgumentException that includes
     * the cause's message, so callers see the same exception type as for a missing file.
     */
    private static boolean doesFileExist(String fileNameArg, String argDesc) {
        try {
            Resource resource = ResourceUtil.getResource(fileNameArg);
            return resource.exists();
        } catch (IOException e) {
            throw new IllegalArgumentException(String.format("%nError reading %s settings file '%s': %s%nCorrect this issue and try to run checks again.", argDesc, fileNameArg, e.getMessage()));
        }
    }
}
