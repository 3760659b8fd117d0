/*
 * Implements the "checks show" command step, which reads the checks settings and writes a table of
 * checks, one row per configured check, into the command's output stream. run resolves and
 * announces the settings file, reads it through CheckSettingsConfigHelper together with every
 * loaded rule, then calls writeTableToOutput inside a child Scope that carries the checkName
 * argument. writeTableToOutput reads that filter back from the current scope rather than taking it
 * as a parameter, so callers must set it in scope before calling. Each configured entry is matched
 * to a loaded rule by id in findParentRule, which supplies the priority, name and description
 * columns.
 */
package com.dradedex.liquibase.ext.command.checks;

import com.dradedex.liquibase.ext.checks.config.CheckSettingsConfigHelper;
import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.command.helpers.ChecksAutoEnableNewChecksArgument;
import com.dradedex.liquibase.ext.command.helpers.ChecksAutoUpdateArgument;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.exception.LiquibaseException;
import liquibase.util.StringUtil;
import liquibase.util.TableOutput;

public class ChecksShowCommandStep extends AbstractChecksCommandStep {

    public static final String[] COMMAND_NAME = {"checks", "show"};

    public static final CommandArgumentDefinition<String> CHECKS_SETTINGS_FILE_ARG;
    public static final CommandArgumentDefinition<String> CHECK_NAME_ARG;
    public static final CommandArgumentDefinition<String> CHECKS_PACKAGES_ARG;

    private static final String PRIORITY_HEADER = "#";

    /**
     * Width caps handed to TableOutput.formatOutput, one per column in header order (priority,
     * check name, short name, description, enabled, customization). The six entries must stay
     * aligned with the six header titles in createTableWithData.
     */
    private static final int[] maxWidths = {3, 30, 64, 30, 8, 30};

    /*
     * Setup all the arguments for this command
     */
    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        CHECKS_SETTINGS_FILE_ARG =
                builder
                        .argument("checksSettingsFile", String.class)
                        .description(
                                "Relative or fully qualified path to a configuration file for checks execution")
                        .build();
        CHECK_NAME_ARG = builder.argument("checkName", String.class)
                .description("Comma-separated list of the short names of the checks to show; '*' and '?' are wildcards, a leading '!' excludes")
                .build();
        CHECKS_PACKAGES_ARG = builder.argument("checksPackages", String.class)
                .description("Comma-separated list of the checks packages to show from a checks-package file given as checks settings file")
                .build();
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        // Both values are later read with commandScope.getDependency and cast to Boolean for the
        // helper, so earlier steps must supply them as Booleans before run executes.
        return Arrays.asList(ChecksAutoUpdateArgument.class, ChecksAutoEnableNewChecksArgument.class);
    }


    /*
     * The actual business logic of this step happens here: it
     * reports the settings file in use and writes the table of
     * checks to the command output.
     */
    @Override
    public final void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();

        String checksSettingsFile = commandScope.getConfiguredValue(CHECKS_SETTINGS_FILE_ARG).getValue();
        checkFileArgExistence(checksSettingsFile, "checks settings");
        String message = System.lineSeparator()
                + "Generating report on current configuration of checks using settings in: "
                + (StringUtil.isEmpty(checksSettingsFile) ? "liquibase.checks-settings.conf" : checksSettingsFile)
                + System.lineSeparator();
        Scope.getCurrentScope().getUI().sendMessage(message);
        CheckSettingsConfigHelper helper = new CheckSettingsConfigHelper(checksSettingsFile,
                (Boolean) commandScope.getDependency(ChecksAutoUpdateArgument.class),
                (Boolean) commandScope.getDependency(ChecksAutoEnableNewChecksArgument.class));
        // The checksPackages argument may be absent, in which case null is passed to the helper.
        CheckSettingsConfig checkSettingsConfig = helper.read(listAllRules(), commandScope.getArgumentValue(CHECKS_PACKAGES_ARG));
        Map<String, Object> scopeValues = new HashMap<>();
        scopeValues.put(CHECK_NAME_ARG.getName(), commandScope.getArgumentValue(CHECK_NAME_ARG));
        // The checkName value is visible only while the runner executes, because
        // writeTableToOutput fetches it from Scope.getCurrentScope(). Passing true means a null
        // config still lists every loaded rule with its defaults instead of producing a
        // header-only table.
        Scope.child(scopeValues, (Scope.ScopedRunner) () -> writeTableToOutput(resultsBuilder, checkSettingsConfig, true));
        // A null config produced the defaults table above, and there are no warnings to print for
        // it.
        if (checkSettingsConfig != null) {
            checkSettingsConfig.outputWarningMessage();
        }

        // The status code is added only after the table and warnings have been written; any
        // earlier exception skips it.
        resultsBuilder.addResult("statusCode", 0);
    }

    /*
     * Captures which command this class handles
     */
    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        super.adjustCommandDefinition(commandDefinition);
        commandDefinition.setShortDescription("List available checks, their configuration options, and current settings");
        commandDefinition.setGroupShortDescription(new String[]{"checks"}, "Quality Checks commands");
    }

    /**
     * With isFileExplicitlySpecified false and no settings read, the table holds only the header
     * row. A list of check names in scope under "checkName" limits the rows to those checks.
     */
    public static void writeTableToOutput(CommandResultsBuilder resultsBuilder, CheckSettingsConfig checkSettingsConfig, boolean isFileExplicitlySpecified) throws IOException, LiquibaseException {
        List<AbstractLiquibaseRule> rules = listAllRules();
        String checkNames = Scope.getCurrentScope().get(CHECK_NAME_ARG.getName(), String.class);
        // A filter applies only when settings were read and checkName is non-empty; a null
        // rulesToShow means every configured entry is shown.
        List<AbstractConfigurableRule> rulesToShow = checkSettingsConfig == null || StringUtil.isEmpty(checkNames)
                ? null : determineRulesToRun(checkSettingsConfig, checkNames, true, false, true);
        List<List<String>> tableWithData = createTableWithData(rules, checkSettingsConfig, isFileExplicitlySpecified, rulesToShow);
        // The writer wraps the results output stream in the globally configured output encoding.
        Writer outputWriter = createOutputWriter(resultsBuilder);

        TableOutput.formatOutput(tableWithData, maxWidths, true, outputWriter);
    }

    private static Optional<AbstractLiquibaseRule> findParentRule(List<AbstractLiquibaseRule> rules, AbstractConfigurableRule config) {
        UUID id;
        // Every config that reports isConfigurable is cast to DynamicRule, so such a config of any
        // other type would throw ClassCastException here.
        if (config.isConfigurable()) {
            // if the configurable rule we read from the checks settings file
            // represent a DynamicRule/customization of a base rule, then
            // we need to use its parentRuleId attribute. But if it
            // represents an actual base/parent rule, then we need to
            // use its id attribute to match it up with an AbstractLiquibaseRule
            DynamicRule dynamicRule = (DynamicRule) config;
            if (dynamicRule.isCopy()) {
                id = dynamicRule.getParentRuleId();
            } else {
                id = dynamicRule.getId();
            }
        } else {
            id = config.getId();
        }

        // The first rule in list order with an equal id wins, so duplicate ids resolve to the
        // earliest rule; no match yields an empty Optional.
        return rules.stream()
                .filter(it -> it.getId().equals(id))
                .findFirst();
    }

    /*
     * Create the nested ArrayLists representing a table.
     * Each outer-nested value represents a row,
     * each inner value represents a column for that row.
     */
    private static List<List<String>> createTableWithData(List<AbstractLiquibaseRule> rules, CheckSettingsConfig checkSettingsConfig, boolean isFileExplicitlySpecified,
                                                          List<AbstractConfigurableRule> rulesToShow) {
        List<List<String>> rows = new ArrayList<>();

        // Column titles are the first row in the list of rows.
        rows.add(Arrays.asList(PRIORITY_HEADER, "Check Name", "Short Name", "Description", "Enabled", "Customization"));

        if (checkSettingsConfig != null) {
            List<AbstractConfigurableRule> configurableRuleList = checkSettingsConfig.getRules();
            for (AbstractConfigurableRule config : configurableRuleList) {
                // Membership uses the equals of AbstractConfigurableRule, so the filter list must
                // hold entries equal to those in the config.
                if (rulesToShow != null && !rulesToShow.contains(config)) {
                    continue;
                }
                // For a copy whose parentRuleId is X, the row takes X's priority, name and
                // description, while the short name and parameters come from the copy itself.
                Optional<AbstractLiquibaseRule> rule = findParentRule(rules, config);
                if (rule.isPresent()) {
                    AbstractLiquibaseRule theRule = rule.get();
                    String customization = "<None>";
                    String shortName = theRule.getShortName();
                    // Only dynamic entries carry their own parameters and short name; the others
                    // keep "<None>" and the base rule's short name.
                    if (config.isConfigurable()) {
                        DynamicRule dynamicRule = (DynamicRule) config;
                        customization = dynamicRule.prettyPrintParameters();
                        shortName = dynamicRule.getShortName();
                    }

                    rows.add(Arrays.asList(
                            String.valueOf(theRule.getPriority()),
                            theRule.getName(),
                            shortName,
                            theRule.getDescription(),
                            Boolean.toString(config.isEnabled()),
                            customization
                    ));
                } else {
                    // Unmatched entries are dropped from the table, and the only trace is this
                    // fine-level log line.
                    Scope.getCurrentScope().getLog(ChecksShowCommandStep.class).fine("Customized rule with ID " + config.getId() + " does not match any rules loaded in the system, and will not be shown.");
                }
            }
        } else {
            // When no settings were read and the flag is false, the table holds only the header
            // row.
            if (isFileExplicitlySpecified) {
                // no settings were read: list every loaded rule with its defaults
                for (AbstractLiquibaseRule it : rules) {
                    String customization = "<None>";
                    if (it.isConfigurable()) {
                        customization = it.prettyPrintParameters();
                    }

                    rows.add(Arrays.asList(
                            String.valueOf(it.getPriority()),
                            it.getName(),
                            it.getShortName(),
                            it.getDescription(),
                            String.valueOf(it.isEnabledByDefault()),
                            customization
                    ));
                }
            }

        }

        return rows;
    }

    /*
     * This method returns a `Writer` where we can write the output
     * to be returned to the client.
     */
    private static Writer createOutputWriter(CommandResultsBuilder commandResultsBuilder) throws UnsupportedEncodingException {
        // The encoding name comes from global configuration; a name the JVM does not support makes
        // the OutputStreamWriter constructor throw UnsupportedEncodingException.
        String outputEncoding = GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue();
        OutputStream outputStream = commandResultsBuilder.getOutputStream();
        return new OutputStreamWriter(outputStream, outputEncoding);
    }

}
