package com.dradedex.liquibase.ext.command.checks;

import com.dradedex.liquibase.ext.checks.config.CheckSettingsConfigHelper;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.rules.api.FactEnum;
import com.dradedex.liquibase.ext.rules.api.Facts;
import com.dradedex.liquibase.ext.rules.api.Rules;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;
import com.dradedex.liquibase.ext.rules.core.LiquibaseRuleResult;
import com.dradedex.liquibase.ext.rules.core.QualityChecksRulesEngine;
import com.dradedex.liquibase.ext.rules.core.RuleIteration;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.exception.ChangeLogParseException;
import liquibase.exception.LiquibaseException;
import liquibase.license.LicenseService;
import liquibase.license.LicenseServiceFactory;
import liquibase.license.LicenseServiceUtils;
import liquibase.parser.ChangeLogParser;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.ResourceAccessor;
import liquibase.util.StringUtil;

/**
 * Runs every loaded check against each changeset of one changelog. Failed checks and the summaries
 * go to the command output stream, while progress and license notices go to the UI.
 */
public class ChecksRunCommandStep extends AbstractChecksCommandStep {

    public static final String[] COMMAND_NAME = {"checks", "run"};

    public static final CommandArgumentDefinition<String> CHANGELOG_FILE_ARG;
    public static final CommandArgumentDefinition<String> CHECKS_SETTINGS_FILE_ARG;
    public static final CommandArgumentDefinition<String> CHECKS_SCOPE_ARG;

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);

        CHANGELOG_FILE_ARG = builder.argument("changelogFile", String.class)
                .required()
                .description("Relative or fully qualified path to a Liquibase changelog file")
                .build();

        CHECKS_SETTINGS_FILE_ARG = builder.argument("checksSettingsFile", String.class)
                .description("Relative or fully qualified path to a configuration file for checks execution")
                .build();
        // Only "changelog" is accepted, in any letter case, and the value is returned exactly as
        // typed. A null value is returned as null without being validated.
        CHECKS_SCOPE_ARG = builder.argument("checksScope", String.class)
                .defaultValue("changelog")
                .setValueHandler(v -> {
                    if (v == null) {
                        return null;
                    }
                    String checksScope = (String) v;
                    if (!validChecksScope(checksScope)) {
                        throw new IllegalArgumentException("\nWARNING:  Check scope value '" + checksScope + "' is not valid.  Valid check scope values include: changelog");
                    }
                    return checksScope;
                })
                .description("The Liquibase component to run checks against")
                .build();
    }

    /**
     * runCheck replaces both lists for every changeset, so after runChecks they hold the lists
     * from the last changeset's engine. With no changesets or no settings they stay empty.
     */
    private List<QualityChecksRulesEngine.RuleCombination> executedRules = new ArrayList<>();
    private List<QualityChecksRulesEngine.RuleCombination> skippedRules = new ArrayList<>();

    @Override
    public final void run(CommandResultsBuilder resultsBuilder) throws IOException, LiquibaseException {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        String checksSettingsFile = commandScope.getConfiguredValue(CHECKS_SETTINGS_FILE_ARG).getValue();
        // The settings file argument is checked before the changelog argument, so a bad settings
        // path is reported first.
        checkFileArgExistence(checksSettingsFile, "checks settings");
        CheckSettingsConfigHelper checkSettingsConfigHelper = new CheckSettingsConfigHelper(checksSettingsFile);

        String changelogFile = commandScope.getConfiguredValue(CHANGELOG_FILE_ARG).getValue();
        checkFileArgExistence(changelogFile, "changelog");
        //
        // Execute checks
        //
        this.sendMessageToUi("Executing Quality Checks against " + changelogFile + System.lineSeparator());
        ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
        ChangeLogParser changeLogParser = ChangeLogParserFactory.getInstance().getParser(changelogFile, resourceAccessor);
        DatabaseChangeLog databaseChangeLog;
        try {
            // A parse error ends the command after it is logged and shown. No exception propagates
            // and no statusCode result is added.
            databaseChangeLog = changeLogParser.parse(changelogFile, new ChangeLogParameters(), resourceAccessor);
        } catch (ChangeLogParseException e) {
            String message = String.format("\nThe changelog file %s cannot be found or is not a valid changelog: %s\nCorrect this issue and try to run checks again.", changelogFile, e.getMessage());
            Scope.getCurrentScope().getLog(ChecksRunCommandStep.class).severe(message);
            Scope.getCurrentScope().getUI().sendMessage(message);

            return;
        }

        LicenseService licenseService = Scope.getCurrentScope().getSingleton(LicenseServiceFactory.class).getLicenseService();
        int daysTilExpiration = licenseService.daysTilExpiration();
        boolean isProLicenseValid = LicenseServiceUtils.isProLicenseValid();
        // Zero days counts as expired here, yet the license info near the end is printed only for
        // a negative count.
        if(daysTilExpiration > 0){
            if (isProLicenseValid) {
                sendMessageToUi("Executing all checks because a valid Liquibase Pro license was found!" + System.lineSeparator());
            } else {
                sendMessageToUi("No valid Liquibase Pro license key detected!" + System.lineSeparator() +
                        "Unlock unlimited checks with a free Pro license Key from https://ralvizo.com/protrial" + System.lineSeparator() +
                        "Execution limited to 5 checks." + System.lineSeparator());
            }
        } else {
            // daysTilExpiration is zero or negative here, so the date is today or earlier. For
            // example, -3 gives the date three days before today.
            LocalDate expirationDate = LocalDate.now().plusDays(daysTilExpiration);
            sendMessageToUi("Pro license expired on " + expirationDate.format(DateTimeFormatter.ofPattern("yyyy-MMM-dd")) + "." + System.lineSeparator() +
                    "Unlock unlimited checks with a free Pro license Key from https://ralvizo.com/protrial" + System.lineSeparator() +
                    "Execution limited to 5 checks." + System.lineSeparator());
        }

        List<AbstractLiquibaseRule> rules = listAllRules();
        CheckSettingsConfig checkSettingsConfig;
        try {
            // Any failure while reading the settings, not only I/O, is reported the same way. It
            // ends the command without a statusCode result.
            checkSettingsConfig = checkSettingsConfigHelper.read(rules);
        } catch (Exception e) {
            String message = String.format("\nUnable to read checks settings file '%s': %s\nCorrect this issue and try to run checks again.", checksSettingsFile, e.getMessage());
            Scope.getCurrentScope().getLog(ChecksRunCommandStep.class).severe(message);
            Scope.getCurrentScope().getUI().sendMessage(message);

            return;
        }

        LinkedHashMap<ChangeSet, List<LiquibaseRuleResult>> ruleResults = runChecks(rules, databaseChangeLog.getChangeSets(), checkSettingsConfig);
        boolean msgHeaderSent = false;
        // An empty list means no engine ran, for example because the changelog has no changesets
        // or no settings were read. The command stops with a warning before anything is written to
        // the output.
        if (executedRules.isEmpty()) {
            String message = "\nWarning:  No checks were executed" + "\n" +
                    "Changesets Validated:  None" + "\n" +
                    "Checks run against each changeset:  None" + "\n" + "\n";
            Scope.getCurrentScope().getLog(ChecksRunCommandStep.class).severe(message);
            Scope.getCurrentScope().getUI().sendMessage(message);
            return;
        }
        if (!ruleResults.isEmpty()) {
            for (Map.Entry<ChangeSet, List<LiquibaseRuleResult>> entry : ruleResults.entrySet()) {
                ChangeSet changeSet = entry.getKey();
                List<LiquibaseRuleResult> results = entry.getValue();
                for (LiquibaseRuleResult result : results) {
                    if(!result.hasRuleSucceeded()) {
                        // The header is written once, just before the first failure. If every
                        // check passed, only the summaries below are written.
                        if (!msgHeaderSent) {
                            sendMessage(resultsBuilder, "Checks completed validation of the changelog and found the following issues:" + System.lineSeparator() + System.lineSeparator());
                            msgHeaderSent = true;
                        }
                        // Only the first iteration's messages are reported. A failed result is
                        // expected to carry at least one execution.
                        RuleIteration iteration = result.getExecutions().get(0);
                        DynamicRule dynamicRule = result.getDynamicRule();
                        String shortName = null;
                        if (dynamicRule != null) {
                            shortName = dynamicRule.getShortName();
                        } else {
                            shortName = result.getRule().getShortName();
                        }
                        // A non-empty short name is shown in parentheses after the check name.
                        if (StringUtil.isNotEmpty(shortName)) {
                            shortName = " (" + shortName + ")";
                        }
                        // Messages are joined with ";" and wrapped at 60 characters. The extra
                        // left padding of 20 equals the width of the "Message:            " label,
                        // so continuation lines sit under the text.
                        String message = StringUtil.wrap(StringUtil.join(iteration.getMessages(), ";"), 60, 20);
                        String nl = System.lineSeparator();
                        String checkName = result.getRule().getName() + shortName + nl;
                        StringBuilder output = new StringBuilder();
                        output.append("Changeset ID:       ").append(changeSet.getId()).append(nl).
                                append("Changeset Filepath: ").append(changeSet.getFilePath()).append(nl)
                                .append("Check Name:         ").append(checkName).append("Message:            ").append(message);
                        sendMessage(resultsBuilder, output + nl + nl);
                    }
                }
            }
            StringBuilder output = new StringBuilder();
            output.append(System.lineSeparator()).append("Changesets Validated:").append(System.lineSeparator());
            // Every parsed changeset is listed, including those whose checks all passed, in the
            // changelog order kept by the LinkedHashMap.
            for (Map.Entry<ChangeSet, List<LiquibaseRuleResult>> entry : ruleResults.entrySet()) {
                ChangeSet changeSet = entry.getKey();
                output.append("  ID: ").append(changeSet.getId())
                        .append("; Author: ").append(changeSet.getAuthor())
                        .append("; File path: ").append(changeSet.getFilePath())
                        .append(System.lineSeparator());
            }
            sendMessage(resultsBuilder, output + System.lineSeparator());
            output = new StringBuilder();
            output.append("Checks run against each changeset:").append(System.lineSeparator());
            // Both the executed and the skipped lists come from the engine that ran for the last
            // changeset.
            addRulesToStringBuilder(this.executedRules, output);
            sendMessage(resultsBuilder, output + System.lineSeparator());
            if (!this.skippedRules.isEmpty()) {
                output = new StringBuilder();
                output.append("Checks Skipped Due to Community Limit of 5 Checks:").append(System.lineSeparator());
                addRulesToStringBuilder(this.skippedRules, output);
                sendMessage(resultsBuilder, output + System.lineSeparator());
            }
            if (daysTilExpiration < 0) {
                final String licenseInfo = licenseService.getLicenseInfo();
                sendMessageToUi(licenseInfo);
            }
            // Flushes the bytes written by sendMessage before the success status is recorded.
            resultsBuilder.getOutputStream().flush();

            // statusCode 0 is added only on this path. The early returns above leave it unset.
            resultsBuilder.addResult("statusCode", 0);
        }
    }

    private void addRulesToStringBuilder(List<QualityChecksRulesEngine.RuleCombination> ruleList, StringBuilder output) {
        // A null list adds nothing.
        if (ruleList != null) {
            for (QualityChecksRulesEngine.RuleCombination rule : ruleList) {
                output.append("  ");
                output.append(rule.rule.getName());
                // Only copies of a base rule show their short name. Base rules are listed by name
                // alone.
                if (rule.configurableRule instanceof DynamicRule && ((DynamicRule) rule.configurableRule).isCopy()) {
                    output.append(" (Short Name: ").append(((DynamicRule) rule.configurableRule).getShortName()).append(")");
                }
                output.append(System.lineSeparator());
            }
        }
    }

    private void sendMessageToUi(String message) {
        Scope.getCurrentScope().getUI().sendMessage(message);
    }

    private void sendMessage(CommandResultsBuilder resultsBuilder, String message) throws IOException {
        // getBytes uses the platform default charset, whereas ChecksShowCommandStep writes through
        // OUTPUT_FILE_ENCODING.
        resultsBuilder.getOutputStream().write(message.getBytes());
    }

    private static boolean validChecksScope(String checksScope) {
        return "changelog".equalsIgnoreCase(checksScope);
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        super.adjustCommandDefinition(commandDefinition);
        commandDefinition.setShortDescription("Check the changelog for issues");
        commandDefinition.setGroupShortDescription(new String[]{"checks"}, "Quality Checks commands");
    }

    private LinkedHashMap<ChangeSet, List<LiquibaseRuleResult>> runChecks(List<AbstractLiquibaseRule> rules, List<ChangeSet> changeSets, CheckSettingsConfig checkSettingsConfig) {
        // Null settings give an empty map and no engine runs, so executedRules keeps its previous
        // contents.
        if (checkSettingsConfig != null) {
            LinkedHashMap<ChangeSet, List<LiquibaseRuleResult>> ruleResults = new LinkedHashMap<>(changeSets.size());
            for (ChangeSet changeSet : changeSets) {
                final List<LiquibaseRuleResult> ruleResult = runCheck(rules, changeSet, checkSettingsConfig);
                ruleResults.put(changeSet, ruleResult);
            }
            return ruleResults;
        }
        return new LinkedHashMap<>();
    }

    private List<LiquibaseRuleResult> runCheck (List<AbstractLiquibaseRule> rules, ChangeSet changeSets, CheckSettingsConfig checkSettingsConfig) {
        // Each changeset gets its own Facts and engine, so results do not carry over from one
        // changeset to the next.
        final Facts facts = new Facts();
        facts.put(FactEnum.CHANGESET.toString(), changeSets);

        // Every loaded rule is handed to the engine. Which rules run and which are skipped is
        // decided by the engine and the settings.
        final Rules r = new Rules(rules.toArray());

        final QualityChecksRulesEngine qualityChecksRulesEngine = new QualityChecksRulesEngine(checkSettingsConfig);
        qualityChecksRulesEngine.fire(r, facts);
        executedRules = qualityChecksRulesEngine.getExecutedRules();
        skippedRules = qualityChecksRulesEngine.getSkippedRules();
        return qualityChecksRulesEngine.getResults();
    }

}
