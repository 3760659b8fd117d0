/*
 * Runs quality checks for one changelog, against its changesets, the database objects, or both,
 * and reports the findings. run validates the arguments, parses the changelog, shows license
 * notices, reads the checks settings and picks the rules, then opens a database (the --url one or
 * an in-memory H2 one). Inside a child Scope holding shared values, the changeset engine and the
 * database engine each fire with their own facts. Their results are written as JSON or text, and
 * the highest severity becomes the statusCode result and a command failure. The database is closed
 * on every path after it is opened.
 */
package com.dradedex.liquibase.ext.command.checks;

import com.dradedex.liquibase.ext.checks.config.CheckSettingsConfigHelper;
import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.output.FormattedChangelogChecksResultModel;
import com.dradedex.liquibase.ext.checks.output.FormattedChecksOutputSerializer;
import com.dradedex.liquibase.ext.checks.output.FormattedChecksReportResultModel;
import com.dradedex.liquibase.ext.checks.output.FormattedDatabaseChecksResultModel;
import com.dradedex.liquibase.ext.command.helpers.ChecksAutoEnableNewChecksArgument;
import com.dradedex.liquibase.ext.command.helpers.ChecksAutoUpdateArgument;
import com.dradedex.liquibase.ext.reports.checks.ChecksRunReportParameters;
import com.dradedex.liquibase.ext.rules.api.FactEnum;
import com.dradedex.liquibase.ext.rules.api.Facts;
import com.dradedex.liquibase.ext.rules.api.Rules;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.api.SeverityEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;
import com.dradedex.liquibase.ext.rules.core.ChangesetQualityChecksRulesEngine;
import com.dradedex.liquibase.ext.rules.core.DatabaseQualityChecksRulesEngine;
import com.dradedex.liquibase.ext.util.CustomScriptUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.RanChangeSet;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.configuration.ConfigurationValueObfuscator;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.exception.ChangeLogParseException;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.DatabaseException;
import liquibase.license.LicenseService;
import liquibase.license.LicenseServiceFactory;
import liquibase.license.LicenseServiceUtils;
import liquibase.logging.mdc.MdcValue;
import liquibase.parser.ChangeLogParser;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.ResourceAccessor;
import liquibase.structure.DatabaseObject;
import liquibase.util.StringUtil;

/**
 * Runs the enabled checks against each changeset of one changelog and, with the database scope,
 * against the objects of the database. The report goes to the command output stream, while
 * progress and license notices go to the UI.
 */
public class ChecksRunCommandStep extends AbstractChecksCommandStep {

    /**
     * Used three ways: to name the command for the builder, as the two names returned by
     * defineCommandNames, and joined with a space into "checks run" for the report's command
     * field.
     */
    public static final String[] COMMAND_NAME = {"checks", "run"};

    public static final CommandArgumentDefinition<String> CHANGELOG_FILE_ARG;
    public static final CommandArgumentDefinition<String> CHECKS_SETTINGS_FILE_ARG;
    public static final CommandArgumentDefinition<String> CHECKS_SCOPE_ARG;
    public static final CommandArgumentDefinition<String> CHECK_NAME_ARG;
    public static final CommandArgumentDefinition<String> CHECKS_OUTPUT_ARG;
    public static final CommandArgumentDefinition<String> SQL_PARSER_FAIL_SEVERITY_ARG;
    public static final CommandArgumentDefinition<String> FORMAT_ARG;
    public static final CommandArgumentDefinition<Boolean> VERBOSE_ARG;
    public static final CommandArgumentDefinition<String> CHECKS_PACKAGES_ARG;
    public static final CommandArgumentDefinition<String> URL_ARG;
    public static final CommandArgumentDefinition<String> USERNAME_ARG;
    public static final CommandArgumentDefinition<String> PASSWORD_ARG;
    public static final CommandArgumentDefinition<String> CHECKS_INTEGRATION_ARG;
    public static final CommandArgumentDefinition<Boolean> CACHE_CHANGELOG_FILE_CONTENTS;
    public static final CommandArgumentDefinition<Level> SQL_PARSE_EXCEPTION_LOG_AT_LEVEL_ARG;

    static {
        // Every argument built from this builder is registered under the "checks run" command.
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);

        // Marked required, so a run without it is rejected before run is called.
        CHANGELOG_FILE_ARG = builder.argument("changelogFile", String.class)
                .required()
                .description("Relative or fully qualified path to a Liquibase changelog file")
                .build();

        CHECKS_SETTINGS_FILE_ARG = builder.argument("checksSettingsFile", String.class)
                .description("Relative or fully qualified path to a configuration file for checks execution")
                .build();
        // "changelog", "database" or both, comma separated, in any letter case; the value is
        // returned exactly as typed. A null value is returned as null without being validated.
        CHECKS_SCOPE_ARG = builder.argument("checksScope", String.class)
                .defaultValue("changelog")
                .setValueHandler(v -> {
                    if (v == null) {
                        return null;
                    }
                    String checksScope = (String) v;
                    // The value is split on commas, and each part is trimmed and lowercased before
                    // it is compared. For example "Changelog, DATABASE" passes. String.split drops
                    // trailing empty parts, so "changelog,," passes, but ",changelog" gives a
                    // leading empty part and fails.
                    if (!validChecksScope(checksScope)) {
                        throw new IllegalArgumentException("\nWARNING:  Check scope value '" + checksScope + "' is not valid.  Valid check scope values include: changelog, database");
                    }
                    return checksScope;
                })
                .description("The Liquibase component to run checks against: changelog, database, or both, comma separated")
                .build();
        CHECK_NAME_ARG = builder.argument("checkName", String.class)
                .description("Comma separated short names of the checks to run; '!' excludes a check, '*' and '?' are wildcards")
                .build();
        // Parsed by parseChecksOutput into ChecksOutput constants; the default "all" goes through
        // the same parsing.
        CHECKS_OUTPUT_ARG = builder.argument("checksOutput", String.class)
                .defaultValue("all")
                .description("Comma separated sections of the output: all, issues, issues0 to issues4 (issues of one return code), validated, checksrun, sqlparserfails, skippedchecks, nonapplicablechecks")
                .build();
        // Has no default; an unset value reaches parseSqlParserFailSeverity as null and stays
        // null.
        SQL_PARSER_FAIL_SEVERITY_ARG = builder.argument("sqlParserFailSeverity", String.class)
                .description("The severity (INFO, MINOR, MAJOR, CRITICAL, BLOCKER or the return code 0 to 4) of checks whose SQL could not be parsed")
                .build();
        // Only a case-insensitive "JSON" selects the JSON output in run; any other value, e.g.
        // "xml", falls through to the text output.
        FORMAT_ARG = builder.argument("format", String.class)
                .defaultValue("TXT")
                .description("The output format: TXT or JSON")
                .build();
        VERBOSE_ARG = builder.argument("verbose", Boolean.class)
                .defaultValue(false)
                .description("List every changeset and database object in the output")
                .build();
        CHECKS_PACKAGES_ARG = builder.argument("checksPackages", String.class)
                .description("Comma separated names of the checks packages of a checks-package file to run")
                .build();
        // When empty, the database scope is refused in run and openDatabase falls back to the
        // in-memory database.
        URL_ARG = builder.argument("url", String.class)
                .description("The JDBC database connection URL, for the database scope and the checks that need a database")
                .build();
        USERNAME_ARG = builder.argument("username", String.class)
                .description("Username to use to connect to the database")
                .build();
        PASSWORD_ARG = builder.argument("password", String.class)
                .description("Password to use to connect to the database")
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .build();
        // The value is passed only to the JSON output; the text output does not receive it.
        CHECKS_INTEGRATION_ARG = builder.argument("checksIntegration", String.class)
                .hidden()
                .defaultValue("cli")
                .description("Name of the integration that is running checks")
                .build();
        // Not read directly by the engines; run copies the value into the child scope under this
        // argument's name.
        CACHE_CHANGELOG_FILE_CONTENTS = builder.argument("cacheChangelogFileContents", Boolean.class)
                .hidden()
                .defaultValue(true)
                .description("Keep the contents of the SQL files read by the checks for the following checks")
                .build();
        // Copied into the child scope only when set, so an unset value leaves any outer scope
        // value of that name visible.
        SQL_PARSE_EXCEPTION_LOG_AT_LEVEL_ARG = builder.argument("sqlParseExceptionLogAtLevel", Level.class)
                .hidden()
                .description("The log level of the SQL parse failures of the checks")
                .build();
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        // Later steps supply these values; run casts the two checks dependencies to Boolean when
        // it builds the settings helper.
        return Arrays.asList(CustomScriptArguments.class, ChecksAutoUpdateArgument.class, ChecksAutoEnableNewChecksArgument.class);
    }

    @Override
    public final void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        String checksSettingsFile = commandScope.getConfiguredValue(CHECKS_SETTINGS_FILE_ARG).getValue();
        // The settings file argument is checked before the changelog argument, so a bad settings
        // path is reported first.
        checkFileArgExistence(checksSettingsFile, "checks settings");
        ChecksRunReportParameters checksRunReportParameters = new ChecksRunReportParameters();
        // The helper gets the same report parameters object that is added as the "checksRunReport"
        // result at the end, so whatever it records there is reported.
        CheckSettingsConfigHelper checkSettingsConfigHelper = new CheckSettingsConfigHelper(checksSettingsFile,
                (Boolean) commandScope.getDependency(ChecksAutoUpdateArgument.class), (Boolean) commandScope.getDependency(ChecksAutoEnableNewChecksArgument.class),
                checksRunReportParameters);

        String changelogFile = commandScope.getConfiguredValue(CHANGELOG_FILE_ARG).getValue();
        checkFileArgExistence(changelogFile, "changelog");
        // For example "Database, changelog" becomes ["database", "changelog"], so both flags below
        // are true and both engines run.
        List<String> checksScopes = splitChecksScope(commandScope.getConfiguredValue(CHECKS_SCOPE_ARG).getValue());
        boolean scopeContainsChangelog = checksScopes.contains("changelog");
        boolean scopeContainsDatabase = checksScopes.contains("database");
        String url = commandScope.getArgumentValue(URL_ARG);
        // Checked before the changelog is parsed or a connection is opened, so a missing URL fails
        // fast.
        if (scopeContainsDatabase && StringUtil.isEmpty(url)) {
            throw new CommandExecutionException("\nThe checks scope 'database' needs a database: set --url.");
        }
        // An invalid output section throws here, before the changelog is parsed.
        LinkedHashSet<ChecksOutput> checksOutputs = parseChecksOutput(commandScope.getConfiguredValue(CHECKS_OUTPUT_ARG).getValue());
        Integer sqlParserFailSeverity = parseSqlParserFailSeverity(commandScope.getConfiguredValue(SQL_PARSER_FAIL_SEVERITY_ARG).getValue());
        String integration = commandScope.getConfiguredValue(CHECKS_INTEGRATION_ARG).getValue();
        // Boolean.TRUE.equals treats a null value as false.
        boolean verbose = Boolean.TRUE.equals(commandScope.getConfiguredValue(VERBOSE_ARG).getValue());
        //
        // Execute checks
        //
        this.sendMessageToUi("Executing Quality Checks against " + changelogFile + System.lineSeparator());
        ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
        // The factory picks a parser able to read this file from the current resource accessor;
        // the same accessor is used to parse it and to open the database.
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

        // These values only choose which notice the UI shows; nothing below reads them again.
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
            // The pattern prints a four-digit year, the abbreviated month name and a two-digit
            // day, separated by dashes.
            sendMessageToUi("Pro license expired on " + expirationDate.format(DateTimeFormatter.ofPattern("yyyy-MMM-dd")) + "." + System.lineSeparator() +
                    "Unlock unlimited checks with a free Pro license Key from https://ralvizo.com/protrial" + System.lineSeparator() +
                    "Execution limited to 5 checks." + System.lineSeparator());
        }

        // The full list of loaded rules; it is used to read the settings, to find parent rules,
        // and is handed to both engines and both outputs.
        List<AbstractLiquibaseRule> rules = listAllRules();
        CheckSettingsConfig checkSettingsConfig;
        try {
            // Any failure while reading the settings, not only I/O, is reported the same way. It
            // ends the command without a statusCode result.
            checkSettingsConfig = checkSettingsConfigHelper.read(rules, commandScope.getArgumentValue(CHECKS_PACKAGES_ARG));
        } catch (Exception e) {
            String message = String.format("\nUnable to read checks settings file '%s': %s\nCorrect this issue and try to run checks again.", checksSettingsFile, e.getMessage());
            Scope.getCurrentScope().getLog(ChecksRunCommandStep.class).severe(message);
            Scope.getCurrentScope().getUI().sendMessage(message);

            return;
        }
        // The settings file was just created and the user chose to exit.
        if (checkSettingsConfig == null) {
            return;
        }

        // The CHECK_NAME_ARG filter is applied here; a null filter is passed on unchanged.
        List<AbstractConfigurableRule> rulesToRun = determineRulesToRun(checkSettingsConfig, commandScope.getArgumentValue(CHECK_NAME_ARG), true, true);
        List<String> checksInChain = new ArrayList<>();
        // checksInChain is filled in place and is read only by the text output.
        createListOfChecksInChains(rulesToRun, checkSettingsConfig, checksInChain);

        CustomScriptArguments customScriptArguments = CustomScriptUtil.getCustomScriptArguments(commandScope);
        // Opened only after every early return above, so those returns never leave a connection
        // open. If opening throws, the try below is never entered and there is nothing to close.
        Database database = openDatabase(url, commandScope, resourceAccessor);
        try {
            // Code running inside Scope.child below reads these values by key from the current
            // scope.
            Map<String, Object> scopeValues = new HashMap<>();
            scopeValues.put("checkSettingsConfig", checkSettingsConfig);
            scopeValues.put("customScriptArguments", customScriptArguments);
            scopeValues.put(CACHE_CHANGELOG_FILE_CONTENTS.getName(), commandScope.getArgumentValue(CACHE_CHANGELOG_FILE_CONTENTS));
            if (commandScope.getArgumentValue(SQL_PARSE_EXCEPTION_LOG_AT_LEVEL_ARG) != null) {
                scopeValues.put(SQL_PARSE_EXCEPTION_LOG_AT_LEVEL_ARG.getName(), commandScope.getArgumentValue(SQL_PARSE_EXCEPTION_LOG_AT_LEVEL_ARG));
            }
            // With a URL, the changesets are compared against that database's history; without
            // one, no "pendingChangeSets" value is put in the scope.
            if (url != null) {
                // The forecast checks run only the changesets not yet deployed.
                scopeValues.put("pendingChangeSets", listPendingChangeSets(database, databaseChangeLog.getChangeSets()));
            }
            // Built only for the database scope. It stays null otherwise and is passed as null to
            // both outputs.
            LazyDatabaseSnapshot lazyDatabaseSnapshot = scopeContainsDatabase ? new LazyDatabaseSnapshot(database) : null;

            // The lambda below cannot assign local variables, so each engine's results are carried
            // out through these holders. A holder stays null when its scope was not selected, and
            // both outputs test for that.
            AtomicReference<EngineResults<ChangeSet>> results = new AtomicReference<>();
            AtomicReference<EngineResults<DatabaseObject>> databaseResults = new AtomicReference<>();
            Scope.child(scopeValues, () -> {
                if (scopeContainsChangelog) {
                    // Each engine gets its own Facts, so the CHANGESETS and CHECK_ROLLBACKS facts
                    // are never seen by the database engine.
                    Facts facts = createFacts(database, checkSettingsConfig, rulesToRun, rules, ScopeEnum.CHANGELOG);
                    facts.put(FactEnum.CHANGESETS.toString(), databaseChangeLog.getChangeSets());
                    facts.put(FactEnum.CHECK_ROLLBACKS.toString(), true);
                    ChangesetQualityChecksRulesEngine engine = new ChangesetQualityChecksRulesEngine(rulesToRun);
                    // The engine is built with the selected rules but fired with every loaded
                    // rule; the facts also list the selected rules skipped because of scope.
                    engine.fire(new Rules(rules.toArray()), facts);
                    // The engine state is captured into EngineResults together with the selected
                    // rules, so the outputs can work after the lambda ends.
                    results.set(new EngineResults<>(engine.getResults(), engine.getExecutedRules(), engine.getSkippedRules(), engine.getSkippedBecauseOfScopeAll(), rulesToRun));
                }
                if (scopeContainsDatabase) {
                    Facts facts = createFacts(database, checkSettingsConfig, rulesToRun, rules, ScopeEnum.DATABASE);
                    facts.put(FactEnum.DATABASE_SNAPSHOT.toString(), lazyDatabaseSnapshot);
                    facts.put(FactEnum.SCOPE_CONTAINS_DATABASE.toString(), true);
                    DatabaseQualityChecksRulesEngine engine = new DatabaseQualityChecksRulesEngine(rulesToRun);
                    engine.fire(new Rules(rules.toArray()), facts);
                    databaseResults.set(new EngineResults<>(engine.getResults(), engine.getExecutedRules(), engine.getSkippedRules(), engine.getSkippedBecauseOfScopeAll(), rulesToRun));
                }
            });

            SeverityEnum maxSeverity;
            // Both branches return the highest severity found. Only the JSON branch receives the
            // changelog file name and the integration, and only the text branch receives the
            // output sections, the report parameters and the chain list.
            if ("JSON".equalsIgnoreCase(commandScope.getConfiguredValue(FORMAT_ARG).getValue())) {
                maxSeverity = outputJson(resultsBuilder, results.get(), databaseResults.get(), changelogFile, url, lazyDatabaseSnapshot, verbose,
                        integration, checkSettingsConfig, rules, sqlParserFailSeverity);
            } else {
                maxSeverity = ChecksRunConsoleOutputHelper.outputChecksResults(resultsBuilder, results.get(), databaseResults.get(), lazyDatabaseSnapshot, url,
                        verbose, rules, scopeContainsDatabase, checksOutputs, sqlParserFailSeverity, checksRunReportParameters, checksInChain, checkSettingsConfig);
            }
            // Flushes the bytes written by the outputs before the status is recorded.
            resultsBuilder.getOutputStream().flush();
            // The checks run report (ChecksRunReportGenerator) reads the parameters under this key;
            // the command fails on issues of a severity above INFO.
            checksRunReportParameters.getOperationInfo().setCommand(String.join(" ", COMMAND_NAME));
            // For example, a highest severity with return code 2 records the outcome as failed;
            // return code 0 records it as successful.
            checksRunReportParameters.getOperationInfo().setOperationOutcome(maxSeverity.getExitValue() > 0 ? MdcValue.COMMAND_FAILED : MdcValue.COMMAND_SUCCESSFUL);
            resultsBuilder.addResult("checksRunReport", checksRunReportParameters);
            // Added before the failure below is thrown, so callers still get statusCode and the
            // report when the command fails.
            resultsBuilder.addResult("statusCode", maxSeverity.getExitValue());
            // The exit code of the command line is the return code of the highest severity found.
            if (maxSeverity.getExitValue() > 0) {
                // The exception carries the return code as the exit code. It is thrown inside the
                // try, so the database is still closed by the finally block.
                throw resultsBuilder.commandFailed("Checks found issues of severity " + maxSeverity + " (return code " + maxSeverity.getExitValue() + ")", maxSeverity.getExitValue(), true);
            }
        } finally {
            if (database != null) {
                // Closes either the --url database or the in-memory one, whichever openDatabase
                // returned.
                database.close();
            }
        }
    }

    /**
     * The facts both engines share; the checks of rules whose scope leaves out this engine's scope
     * are handed on so that the chains naming them are skipped.
     */
    private static Facts createFacts(Database database, CheckSettingsConfig checkSettingsConfig, List<AbstractConfigurableRule> rulesToRun,
                                     List<AbstractLiquibaseRule> rules, ScopeEnum scope) {
        // Each engine calls this with its own scope; the DATABASE and CONFIG_SETTINGS facts are
        // the same objects for both engines.
        Facts facts = new Facts();
        facts.put(FactEnum.DATABASE.toString(), database);
        facts.put(FactEnum.CONFIG_SETTINGS.toString(), checkSettingsConfig);
        // A selected rule is listed when its parent rule exists and the parent's scope lacks this
        // scope; a rule with no parent found is never listed. For example, a rule whose parent
        // covers only DATABASE is listed for the CHANGELOG engine and not for the DATABASE engine.
        facts.put(FactEnum.SKIPPED_BECAUSE_OF_SCOPE.toString(), rulesToRun.stream()
                .filter(r -> r.findParentRule(rules).map(parent -> !parent.getScope().contains(scope)).orElse(false))
                .collect(Collectors.toList()));
        return facts;
    }

    /**
     * The database of --url; without one, an in-memory H2 database, so that modeled changes can be
     * turned into SQL.
     */
    private static Database openDatabase(String url, CommandScope commandScope, ResourceAccessor resourceAccessor) throws DatabaseException {
        // Both a null and an empty URL take this branch, so a connection is always returned unless
        // opening throws.
        if (StringUtil.isEmpty(url)) {
            return DatabaseFactory.getInstance().openDatabase("jdbc:h2:mem:checks_run", "sa", "", null, resourceAccessor);
        }
        // The username and password arguments may be null here; they go to the factory unchanged.
        return DatabaseFactory.getInstance().openDatabase(url, commandScope.getArgumentValue(USERNAME_ARG),
                commandScope.getArgumentValue(PASSWORD_ARG), null, resourceAccessor);
    }

    private static List<ChangeSet> listPendingChangeSets(Database database, List<ChangeSet> changeSets) throws DatabaseException {
        // Read from the changelog history of the given database, so with --url this reflects what
        // is already deployed there.
        List<RanChangeSet> ranChangeSets = Scope.getCurrentScope().getSingleton(ChangeLogHistoryServiceFactory.class).getChangeLogService(database).getRanChangeSets();
        // Keeps changeset order and scans the whole ran list for each changeset. For example, with
        // changesets A, B, C where A and C have run, the result is [B].
        return changeSets.stream()
                .filter(changeSet -> ranChangeSets.stream().noneMatch(ran -> ran.isSameAs(changeSet)))
                .collect(Collectors.toList());
    }

    /**
     * The report starts empty and the severity starts at INFO. Each engine result that is present
     * adds one section, and the whole report is written once to the output stream as UTF-8.
     */
    private static SeverityEnum outputJson(CommandResultsBuilder resultsBuilder, EngineResults<ChangeSet> results, EngineResults<DatabaseObject> databaseResults,
                                           String changelogFile, String url, LazyDatabaseSnapshot lazyDatabaseSnapshot, boolean verbose, String integration,
                                           CheckSettingsConfig checkSettingsConfig, List<AbstractLiquibaseRule> rules, Integer sqlParserFailSeverity) throws IOException {
        FormattedChecksReportResultModel report = new FormattedChecksReportResultModel();
        SeverityEnum maxSeverity = SeverityEnum.INFO;
        if (results != null) {
            FormattedChangelogChecksResultModel changelogChecks = ChecksRunJsonOutputHelper.createChangelogJsonOutput(results.getResults(), results.getExecutedRules(),
                    changelogFile, integration, checkSettingsConfig, results.getSkippedBecauseOfLicenceRules(), rules, sqlParserFailSeverity);
            // Joins every settings file name the results list, for example "a.conf, b.conf".
            changelogChecks.checksSettingsFile = String.join(", ", results.getAllChecksSettingsConfigFilenames());
            report.changelogChecks.add(changelogChecks);
            maxSeverity = changelogChecks.maxSeverity;
        }
        if (databaseResults != null) {
            FormattedDatabaseChecksResultModel databaseChecks = ChecksRunJsonOutputHelper.createDatabaseJsonOutput(databaseResults, url, lazyDatabaseSnapshot, verbose,
                    integration, checkSettingsConfig, sqlParserFailSeverity);
            databaseChecks.checksSettingsFile = String.join(", ", databaseResults.getAllChecksSettingsConfigFilenames());
            report.databaseChecks.add(databaseChecks);
            // The database severity replaces the changelog one only when its getValue() is
            // strictly larger; with equal values the changelog severity stays.
            if (databaseChecks.maxSeverity.getValue() > maxSeverity.getValue()) {
                maxSeverity = databaseChecks.maxSeverity;
            }
        }
        resultsBuilder.getOutputStream().write(new FormattedChecksOutputSerializer().serialize(report, true).getBytes(StandardCharsets.UTF_8));
        return maxSeverity;
    }

    private static List<String> splitChecksScope(String checksScope) {
        // Parts are trimmed and lowercased; String.split drops trailing empty parts, so
        // "changelog," yields only ["changelog"].
        return Arrays.stream(checksScope.split(",")).map(s -> s.trim().toLowerCase()).collect(Collectors.toList());
    }

    private static LinkedHashSet<ChecksOutput> parseChecksOutput(String checksOutput) throws CommandExecutionException {
        // The LinkedHashSet keeps first-seen order and drops repeats. For example "issues, ALL,
        // issues" becomes [issues, all].
        LinkedHashSet<ChecksOutput> checksOutputs = new LinkedHashSet<>();
        for (String value : checksOutput.split(",")) {
            try {
                // valueOf runs on the lowercased text, so only constants with lowercase names can
                // ever match.
                checksOutputs.add(ChecksOutput.valueOf(value.trim().toLowerCase()));
            } catch (IllegalArgumentException e) {
                // The first invalid value stops parsing, and the message lists every constant
                // name.
                throw new CommandExecutionException("\nWARNING:  Checks output value '" + value.trim() + "' is not valid.  Valid checks output values include: "
                        + Arrays.stream(ChecksOutput.values()).map(Enum::name).collect(Collectors.joining(", ")));
            }
        }
        return checksOutputs;
    }

    /**
     * A severity name or return code, e.g. "MAJOR" or "2", as the return code; null when not set.
     */
    private static Integer parseSqlParserFailSeverity(String sqlParserFailSeverity) throws CommandExecutionException {
        // An unset or empty value means no severity was requested, and the text and JSON outputs
        // receive null.
        if (StringUtil.isEmpty(sqlParserFailSeverity)) {
            return null;
        }
        try {
            // The value is trimmed and uppercased first, so " major " is read as "MAJOR" and its
            // return code is returned; "2" is handed over as "2".
            return SeverityEnum.fromYamlFile(sqlParserFailSeverity.trim().toUpperCase()).getExitValue();
        } catch (IllegalArgumentException e) {
            // The message echoes the value as typed, before trimming.
            throw new CommandExecutionException("\nWARNING:  Severity value '" + sqlParserFailSeverity + "' is not valid.  Options: '0', '1', '2', '3', '4', 'INFO', 'MINOR', 'MAJOR', 'CRITICAL', 'BLOCKER'");
        }
    }

    private void sendMessageToUi(String message) {
        // Sends to the UI of the current scope, so notices never mix with the report bytes on the
        // command output stream.
        Scope.getCurrentScope().getUI().sendMessage(message);
    }

    private static boolean validChecksScope(String checksScope) {
        // Shares splitChecksScope with run, so validation and scope detection agree on case and
        // spacing.
        return splitChecksScope(checksScope).stream().allMatch(scope -> scope.equals("changelog") || scope.equals("database"));
    }

    @Override
    public String[][] defineCommandNames() {
        // One command name pair, the same array used to build the arguments.
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        // The base adjustments are applied first, then the short description and the "checks"
        // group description are set.
        super.adjustCommandDefinition(commandDefinition);
        commandDefinition.setShortDescription("Check the changelog for issues");
        commandDefinition.setGroupShortDescription(new String[]{"checks"}, "Quality Checks commands");
    }

}
