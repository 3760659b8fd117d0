/*
 * Implements the "checks copy" command, which creates a new check from an existing customizable
 * one and saves it to the checks settings. run reads the arguments and the two
 * auto-update/auto-enable dependencies, loads the settings through a helper and passes everything
 * to doCopy. doCopy asks the user for a unique short name, a severity and parameter values,
 * appends the new rule to the loaded settings and writes them back through the same helper.
 * Callers that pass printTable false get the new short name back as a result instead of a printed
 * table.
 */
package com.dradedex.liquibase.ext.command.checks;

import com.dradedex.liquibase.ext.checks.config.CheckSettingsConfigHelper;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.command.helpers.ChecksAutoEnableNewChecksArgument;
import com.dradedex.liquibase.ext.command.helpers.ChecksAutoUpdateArgument;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.LiquibaseException;
import liquibase.util.StringUtil;

public class ChecksCopyCommandStep extends AbstractChecksCommandStep {

    public static final String[] COMMAND_NAME = { "checks", "copy" };
    public static final CommandArgumentDefinition<String> CHECK_NAME_ARG;
    public static final CommandArgumentDefinition<String> CHECKS_SETTINGS_FILE_ARG;
    
    /**
     * Result key under which doCopy reports the new rule's short name when no table is printed.
     */
    public static final String NEW_RULE_COPY = "newRuleCopy";
    
    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        CHECK_NAME_ARG = builder.argument("checkName", String.class).required().description("Name of check to configure").build();
        CHECKS_SETTINGS_FILE_ARG = builder.argument("checksSettingsFile", String.class).description("Relative or fully qualified path to a configuration file for checks execution").build();
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        // These two dependencies are read back in run from the command scope and cast to Boolean.
        return Arrays.asList(ChecksAutoUpdateArgument.class, ChecksAutoEnableNewChecksArgument.class);
    }

    @Override
    public final void run(final CommandResultsBuilder resultsBuilder) throws Exception {
        final CommandScope commandScope = resultsBuilder.getCommandScope();
        final String checksSettingsFile = commandScope.getConfiguredValue(CHECKS_SETTINGS_FILE_ARG).getValue();
        final String checkName = commandScope.getConfiguredValue(CHECK_NAME_ARG).getValue();

        final List<AbstractLiquibaseRule> rules = listAllRules();
        Boolean autoUpdate = (Boolean) commandScope.getDependency(ChecksAutoUpdateArgument.class);
        Boolean autoEnableNewChecks = (Boolean) commandScope.getDependency(ChecksAutoEnableNewChecksArgument.class);
        // The same helper instance is later passed to doCopy for the write, so the read and the
        // write use the same file path and flags.
        CheckSettingsConfigHelper helper = new CheckSettingsConfigHelper(checksSettingsFile, autoUpdate, autoEnableNewChecks);
        
        final CheckSettingsConfig csc = helper.read(rules);
        throwExceptionIfPackageFile(csc);
        // With no loaded settings there is nothing to copy into, and the command still reports
        // status 0.
        if (csc == null) {
            resultsBuilder.addResult("statusCode", 0);
            return;
        }

        doCopy(csc, checkName, rules, resultsBuilder, helper, true);

        // Warnings from the config are emitted only after the copy has been written.
        csc.outputWarningMessage();
        resultsBuilder.addResult("statusCode", 0);
    }
    
    public static void doCopy(CheckSettingsConfig csc, String checkName, List<AbstractLiquibaseRule> rules, CommandResultsBuilder resultsBuilder, CheckSettingsConfigHelper helper, boolean printTable) throws LiquibaseException, IOException {
        // Looks up the check by short name; the message is passed in for use when the rule is not
        // customizable.
        DynamicRule configurableRule = csc.getDynamicConfigurableRuleByShortName(checkName, "does not have customization options and can't be copied because it would be redundant with the original check");
        AbstractLiquibaseRule configurableParentRule = findConfigurableParentRule(configurableRule, rules, checkName, "does not have customization options and can't be copied because it would be redundant with the original check");

        // A parent with no parameters would give a copy identical to the original, so the copy is
        // refused before any prompt is shown.
        if (configurableParentRule.getParameters().isEmpty()) {
            throw new CommandExecutionException("\n\nCheck '" + checkName + "' does not have customization options." + System.lineSeparator() + "Run 'liquibase checks show' to see a list of all available checks and customization options for checks.");
        }

        // The suggested default is the name with its trailing number incremented; for example
        // "Foo" gives "Foo1".
        String newDefaultName = createDefaultName(checkName, csc);
        // The validator lambda receives the typed value or the default, and each
        // IllegalArgumentException it throws rejects that value with its message. Checks run in
        // order: null, alphanumeric, length of at most 64, then uniqueness against every
        // configured rule.
        String newShortName = (String) Scope.getCurrentScope().getUI().prompt("\nGive your check a short name for easier identification (up to 64 alpha-numeric characters only)", newDefaultName, (input, type) -> {
            if (input == null) throw new IllegalArgumentException();
            String candidate = String.valueOf(input);

            // support alpha-numeric chars only
            boolean isAlphaNumeric = candidate.chars().allMatch(Character::isLetterOrDigit);
            if (!isAlphaNumeric) {
                throw new IllegalArgumentException(String.format("Invalid value: '%s': Only alpha-numeric characters are allowed for a short name", input));
            }
            
            // support 64 chars or less
            if (candidate.length() > 64) {
                throw new IllegalArgumentException(String.format("Invalid value: '%s': New check name '%s' exceeds %s characters.  Please try again", input, candidate, Integer.valueOf(64)));
            }
            
            // short name is already in use for another rule
            if (csc.getDynamicRuleByShortName(candidate) != null) {
                throw new IllegalArgumentException(String.format("Invalid value: '%s': A check with the short name '%s' already exists", input, candidate));
            }

            return input;
        }, String.class);
        
        Scope.getCurrentScope().getUI().sendMessage(String.format("New check '%s' created from '%s'\n", newShortName, checkName));
        // The copy is built with an empty parameter list, which the prompts below fill.
        DynamicRule newRuleCopy = createCopyFromOriginal(configurableRule, newShortName, configurableParentRule);

        // user can customize the severity
        modifySeverity(newRuleCopy);

        try {
            // Scope.child exposes csc under the key "checkSettingsConfig" while
            // promptForParameters runs, and any failure is rewrapped as a LiquibaseException.
            Scope.child("checkSettingsConfig", csc, () -> {
                List<DynamicRuleParameter> newParameterValues = ChecksCustomizeCommandStep
                    .promptForParameters(configurableParentRule.getParameters(), configurableRule);
                newRuleCopy.getParameters().addAll(newParameterValues);
                // Secondary parameters are derived from the answers to the primary prompts, so the
                // primary prompts must run first.
                newRuleCopy.getParameters().addAll(ChecksCustomizeCommandStep.promptForParameters(configurableParentRule.generateSecondaryParameters(newParameterValues), configurableRule));
            });
        } catch (Exception e) {
            throw new LiquibaseException(e);
        }

        // The rule is added only after every prompt has succeeded, so a failed prompt leaves the
        // in-memory settings and the file unchanged.
        csc.getRules().add(newRuleCopy);

        helper.write(csc);

        // print table only when it is used as a cli command
        if (printTable) {
            Scope.getCurrentScope().getUI().sendMessage("Customization complete. Review the table below to confirm your changes.");
            try {
                // The table is filtered to the original check and its new copy.
                showFilteredTable(resultsBuilder, Arrays.asList(checkName, newRuleCopy.getShortName()), csc);
            } catch (Exception e) {
                throw new LiquibaseException(e);
            }
        } else {

            resultsBuilder.addResult(NEW_RULE_COPY, newRuleCopy.getShortName());
        }

    }

    /**
     * Splits off the trailing digits and counts upward from the next number until a short name is
     * free. For example, "Check7" gives the stem "Check" and the start number 8; if "Check8"
     * exists, "Check9" is tried next.
     */
    private static String createDefaultName(String checkName, CheckSettingsConfig csc) {
        // The group holds the whole trailing number of the name.
        Pattern p = Pattern.compile("(\\d+)$");
        Matcher m = p.matcher(checkName);
        String numString;
        int num;
        if (!m.find()) {
            numString = "1";
            num = 1;
        } else {
            numString= m.group(1);
            // From here checkName holds only the stem without its digits.
            checkName = checkName.substring(0, m.start(1));
            num = Integer.parseInt(numString) + 1;
        }
        String candidate = null;

        boolean unique = false;
        while (!unique) {
            candidate = checkName + Integer.valueOf(num).toString();
            DynamicRule configuredRule = csc.getDynamicRuleByShortName(candidate);
            if (configuredRule == null) {
                unique = true;
            } else {
                num++;
            }

        }
        return candidate;
    }

    private static DynamicRule createCopyFromOriginal(DynamicRule originalRule, String newShortName, AbstractLiquibaseRule configurableParentRule) {
        boolean isEnabled;
        // The copy is disabled only when the parent is enabled by default and the original was
        // switched off. For example, with parent default true and original disabled, the copy is
        // disabled; with parent default false, the copy is always enabled.
        if (!configurableParentRule.isEnabledByDefault() || originalRule.isEnabled()) {
            isEnabled = true;
        } else {
            isEnabled = false;
        }

        // The id is a name-based UUID of the short name, so equal short names always give equal
        // ids. The parent id points to the original's parent when the original is itself a copy,
        // so copies of copies all refer back to the root rule.
        return new DynamicRule(isEnabled, originalRule.getSeverity(), UUID.nameUUIDFromBytes(StringUtil.getBytesWithEncoding(newShortName)), newShortName, originalRule.getName(), originalRule.getDescription(), originalRule.getParentRuleId() != null ? originalRule.getParentRuleId() : originalRule.getId(), new ArrayList<>(), originalRule.getFileInfo());
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][] { COMMAND_NAME };
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        // The superclass adjustments run first, and these descriptions are set afterwards.
        super.adjustCommandDefinition(commandDefinition);
        commandDefinition.setShortDescription("Create a copy of an existing check and provide new customization options for the copy");
        commandDefinition.setGroupShortDescription(new String[] {"checks"}, "Policy Checks commands");
    }
    
}
