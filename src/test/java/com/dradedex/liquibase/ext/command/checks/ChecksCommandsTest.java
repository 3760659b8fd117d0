/*
 * Drives the checks command steps by calling their run() directly, against a checks settings file
 * that is created fresh in a temporary directory before each test. Each run gets its arguments,
 * two directly provided dependencies and a mock console. Prompt answers are queued in order on the
 * mock console, prompts and messages go to the ui buffer, and command output such as the show
 * table goes to out. After a run, reread loads the file again, so assertions see what the step
 * wrote to disk. One test goes through CommandScope.execute() instead, to see the licence refusal.
 */
package com.dradedex.liquibase.ext.command.checks;

import com.dradedex.liquibase.ext.checks.config.CheckSettingsConfigHelper;
import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.command.helpers.ChecksAutoEnableNewChecksArgument;
import com.dradedex.liquibase.ext.command.helpers.ChecksAutoUpdateArgument;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.exception.CommandExecutionException;
import liquibase.resource.SearchPathResourceAccessor;
import liquibase.ui.ConsoleUIService;
import liquibase.ui.MockConsoleWrapper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The checks commands behind their licence check: each step's run() on a settings file made here.
 */
class ChecksCommandsTest {

    @TempDir
    Path dir;
    /**
     * Holds the settings file path that run passes to each step. Some tests point it at another
     * file partway through.
     */
    private String settings;
    private final ByteArrayOutputStream ui = new ByteArrayOutputStream();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void createSettingsFile() throws Exception {
        settings = dir.resolve("liquibase.checks-settings.conf").toString();
        // Uses the same helper as reread but with true flags, and passes the full rule list from
        // listAllRules. It must return a config before any test runs.
        CheckSettingsConfig created = new CheckSettingsConfigHelper(settings, true, false)
                .read(AbstractChecksCommandStep.listAllRules(), null, true, false);
        assertNotNull(created);
    }

    private CheckSettingsConfig reread() throws Exception {
        return new CheckSettingsConfigHelper(settings, false, false).read(AbstractChecksCommandStep.listAllRules());
    }

    /**
     * Runs the step's work (not validate, which holds the licence check) with the given answers to its prompts.
     */
    private void run(AbstractChecksCommandStep step, String[] command, Map<String, Object> args, String... answers) throws Exception {
        CommandScope scope = new CommandScope(command);
        args.forEach(scope::addArgumentValue);
        scope.addArgumentValue("checksSettingsFile", settings);
        // Provides the two dependency values that run() reads: settings are auto-updated, and new
        // checks are not auto-enabled.
        scope.provideDependency(ChecksAutoUpdateArgument.class, true);
        scope.provideDependency(ChecksAutoEnableNewChecksArgument.class, false);
        // Builds the results builder through its (CommandScope, OutputStream) constructor by
        // reflection, so that everything the step writes as output lands in out.
        Constructor<CommandResultsBuilder> constructor = CommandResultsBuilder.class.getDeclaredConstructor(CommandScope.class, OutputStream.class);
        constructor.setAccessible(true);
        CommandResultsBuilder results = constructor.newInstance(scope, out);
        // MockConsoleWrapper hands out the queued answers one per prompt, in order. As the copy
        // tests show, an empty answer takes the prompt's default.
        ConsoleUIService console = new ConsoleUIService(new MockConsoleWrapper(answers)) {
        };
        // Prompting must be allowed, or the queued answers would never be asked for.
        console.setAllowPrompt(true);
        console.setOutputStream(new PrintStream(ui, true, StandardCharsets.UTF_8));
        Map<String, Object> scopeValues = new HashMap<>();
        scopeValues.put(Scope.Attr.ui.name(), console);
        // Rooting the resource accessor at the temporary directory lets relative names, such as
        // the packageContents value in the create test, resolve there.
        scopeValues.put(Scope.Attr.resourceAccessor.name(), new SearchPathResourceAccessor(dir.toString()));
        Scope.child(scopeValues, () -> step.run(results));
    }

    /**
     * Pairs up alternating keys and values, so args("checkName", "SqlGrant*") gives
     * {checkName=SqlGrant*}. An odd count throws ArrayIndexOutOfBoundsException, a non-String key
     * throws ClassCastException, and no arguments gives an empty map.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    void licenceCheckRefusesTheCommandFromTheCommandLine() {
        // execute() goes through the full command, validation included, so this test meets the
        // licence check that the other tests skip by calling run().
        Exception e = assertThrows(Exception.class, () -> new CommandScope("checks", "show").execute());
        assertTrue(e.getMessage().contains("requires a valid Liquibase Pro or Labs license"), e.getMessage());
    }

    @Test
    void showListsTheChecksFilteredByName() throws Exception {
        run(new ChecksShowCommandStep(), ChecksShowCommandStep.COMMAND_NAME, args());
        String table = out.toString(StandardCharsets.UTF_8);
        assertTrue(table.contains("Check Name") && table.contains("Customization"), table);
        assertTrue(table.contains("SqlGrantWarn") && table.contains("ChangeDropTableWarn"), table);

        out.reset();
        // A trailing * matches every check whose name starts with SqlGrant, and checks outside
        // that prefix are left out of the table.
        run(new ChecksShowCommandStep(), ChecksShowCommandStep.COMMAND_NAME, args("checkName", "SqlGrant*"));
        table = out.toString(StandardCharsets.UTF_8);
        assertTrue(table.contains("SqlGrantWarn") && table.contains("SqlGrantOptionWarn"), table);
        assertFalse(table.contains("ChangeDropTableWarn"), table);
    }

    @Test
    void disableThenEnableWritesTheFile() throws Exception {
        // A comma-separated name list disables both checks in one run.
        run(new ChecksDisableCommandStep(), ChecksDisableCommandStep.COMMAND_NAME, args("checkName", "SqlGrantWarn,ChangeDropTableWarn"));
        assertFalse(reread().getRuleByShortName("SqlGrantWarn").isEnabled());
        assertFalse(reread().getRuleByShortName("ChangeDropTableWarn").isEnabled());
        assertTrue(ui.toString(StandardCharsets.UTF_8).contains("Check 'SqlGrantWarn' has been disabled."));

        run(new ChecksEnableCommandStep(), ChecksEnableCommandStep.COMMAND_NAME, args("checkName", "SqlGrantWarn"));
        assertTrue(reread().getRuleByShortName("SqlGrantWarn").isEnabled());
    }

    @Test
    void unknownCheckNameGetsTheCodesError() {
        Exception e = assertThrows(CommandExecutionException.class,
                () -> run(new ChecksEnableCommandStep(), ChecksEnableCommandStep.COMMAND_NAME, args("checkName", "NoSuchCheck")));
        assertTrue(e.getMessage().contains("Check 'NoSuchCheck' does not exist"), e.getMessage());
    }

    @Test
    void copyAndCustomizeWriteTheNewParameters() throws Exception {
        // short name, severity, then MAX_COLUMNS
        run(new ChecksCopyCommandStep(), ChecksCopyCommandStep.COMMAND_NAME, args("checkName", "TableColumnLimit"), "ColumnLimit9", "MAJOR", "9");
        DynamicRule copy = reread().getDynamicRuleByShortName("ColumnLimit9");
        assertNotNull(copy);
        assertEquals(reread().getRuleByShortName("TableColumnLimit").getId(), copy.getParentRuleId());
        assertEquals("MAJOR", copy.getSeverity().name());
        // The copy's first parameter is MAX_COLUMNS, stored as the number 9.
        assertEquals(9, copy.getParameters().get(0).getValue());

        // severity, then an invalid and a valid MAX_COLUMNS
        run(new ChecksCustomizeCommandStep(), ChecksCustomizeCommandStep.COMMAND_NAME, args("checkName", "ColumnLimit9"), "1", "0", "12");
        copy = reread().getDynamicRuleByShortName("ColumnLimit9");
        // The answer 1 gives MINOR, and after 0 is refused the prompt repeats, so 12 is the value
        // kept.
        assertEquals("MINOR", copy.getSeverity().name());
        assertEquals(12, copy.getParameters().get(0).getValue());
    }

    @Test
    void customizeKeepsTheExceptionsListAsTyped() throws Exception {
        // severity, EXCEPTIONS_LIST, CASE_SENSITIVE
        run(new ChecksCustomizeCommandStep(), ChecksCustomizeCommandStep.COMMAND_NAME, args("checkName", "PrimaryKeyOnCreateTable"), "", "orders,Audit", "");
        // The list is stored exactly as typed, Audit keeping its capital, and the empty
        // CASE_SENSITIVE answer leaves it at true.
        assertEquals("[EXCEPTIONS_LIST = orders,Audit, CASE_SENSITIVE = true]",
                reread().getDynamicRuleByShortName("PrimaryKeyOnCreateTable").getParameters().toString());
    }

    @Test
    void customizeOfTheMongoCheckRefusesAnEmptyOrUnknownChangeTypeThenAsksForItsAttributes() throws Exception {
        // severity, an empty and then an unknown change type (both asked again), a valid one in another case, then that type's
        // attributes: COLLECTION_NAME, DOCUMENT and the optional OPTIONS left empty
        run(new ChecksCustomizeCommandStep(), ChecksCustomizeCommandStep.COMMAND_NAME, args("checkName", "MongoChangetypeAttributes"),
                "", "", "updateMany", "insert_one", "mongo_users", "{name: a}", "");
        String prompts = ui.toString(StandardCharsets.UTF_8);
        // Both refusals are printed to the console before the prompt repeats. The valid answer
        // insert_one is stored as INSERT_ONE, and the empty OPTIONS answer leaves it null.
        assertTrue(prompts.contains("Empty values are not permitted.") && prompts.contains("'updateMany' is not one of INSERT_ONE"), prompts);
        assertEquals("[MONGO_CHANGE_TYPE = INSERT_ONE, COLLECTION_NAME = mongo_users, DOCUMENT = {name: a}, OPTIONS = null]",
                reread().getDynamicRuleByShortName("MongoChangetypeAttributes").getParameters().toString());
    }

    @Test
    void copyProposesTheNextFreeNumberedName() throws Exception {
        // Copies TableColumnLimit as Check2x12 with the default severity and MAX_COLUMNS 5, so
        // there is a numbered name to continue from.
        run(new ChecksCopyCommandStep(), ChecksCopyCommandStep.COMMAND_NAME, args("checkName", "TableColumnLimit"), "Check2x12", "", "5");
        // the default name offered for a copy of Check2x12 is Check2x13 (an empty answer takes the default)
        run(new ChecksCopyCommandStep(), ChecksCopyCommandStep.COMMAND_NAME, args("checkName", "Check2x12"), "", "", "");
        assertNotNull(reread().getDynamicRuleByShortName("Check2x13"));
    }

    @Test
    void bulkSetSeverityAndItsErrors() throws Exception {
        // Severity 3 is applied only to checks matching SqlGrant*, giving CRITICAL, while
        // ChangeDropTableWarn keeps INFO.
        run(new ChecksBulksetCommandStep(), ChecksBulksetCommandStep.COMMAND_NAME, args("severity", "3", "checkName", "SqlGrant*", "force", true));
        assertEquals("CRITICAL", reread().getRuleByShortName("SqlGrantOptionWarn").getSeverity().name());
        assertEquals("INFO", reread().getRuleByShortName("ChangeDropTableWarn").getSeverity().name());

        Exception e = assertThrows(Exception.class,
                () -> run(new ChecksBulksetCommandStep(), ChecksBulksetCommandStep.COMMAND_NAME, args("force", true)));
        assertTrue(e.getMessage().contains("Please specify one of the --enable, --disable, or --severity arguments"), e.getMessage());

        e = assertThrows(Exception.class,
                () -> run(new ChecksBulksetCommandStep(), ChecksBulksetCommandStep.COMMAND_NAME, args("severity", "9", "force", true)));
        assertTrue(e.getMessage().contains("Severity value '9' is not valid."), e.getMessage());
    }

    @Test
    void checkNameListsWithExclusionsOnly() throws Exception {
        CheckSettingsConfig config = reread();
        // When the list holds only exclusions, every rule except the excluded one is kept, so the
        // count is one less than getRules(false), and no chained dynamic rule appears in it.
        List<AbstractConfigurableRule> rules = AbstractChecksCommandStep.determineRulesToRun(config, "!SqlGrantWarn", false, true);
        assertEquals(config.getRules(false).size() - 1, rules.size());
        assertTrue(rules.stream().noneMatch(r -> ((r instanceof DynamicRule) && ((DynamicRule) r).isChained())));

        // For the chained list the same exclusion-only pattern removes nothing, so the result
        // equals all chained rules.
        List<AbstractConfigurableRule> chains = AbstractChecksCommandStep.determineChainedRulesToRun(config, "!SqlGrantWarn", true);
        assertEquals(config.getChainedRules(), chains);

        // Each pattern is matched on its own. Sql* and !SqlGrant* find checks, Nope* finds none,
        // and the pattern that matched nothing is named in the error.
        Exception e = assertThrows(CommandExecutionException.class, () -> AbstractChecksCommandStep.determineRulesToRun(config, "Sql*,!SqlGrant*,Nope*", false, true));
        assertTrue(e.getMessage().contains("One or more specified checks not found: 'Nope*'"), e.getMessage());
    }

    @Test
    void malformedOrMissingSettingsFileGetsTheCodesError() throws Exception {
        // A rule whose id is not a UUID makes the file unreadable, and the error names the file's
        // path.
        Files.writeString(Path.of(settings), "rules: [ {enabled: true, id: not-a-uuid} ]\n");
        Exception e = assertThrows(CommandExecutionException.class,
                () -> run(new ChecksShowCommandStep(), ChecksShowCommandStep.COMMAND_NAME, args()));
        assertTrue(e.getMessage().contains("Liquibase cannot read file '" + settings + "'"), e.getMessage());

        // A path that does not exist fails with IllegalArgumentException, unlike the
        // CommandExecutionException for a file that cannot be read.
        settings = dir.resolve("missing.conf").toString();
        e = assertThrows(IllegalArgumentException.class, () -> run(new ChecksShowCommandStep(), ChecksShowCommandStep.COMMAND_NAME, args()));
        assertTrue(e.getMessage().contains("The checks settings file specified at '" + settings + "' was not found."), e.getMessage());
    }

    @Test
    void createWritesAPackageThatShowReadsButEditsRefuse() throws Exception {
        String packageFile = dir.resolve("liquibase.checks-package.yaml").toString();
        // packageContents names the settings file relative to the temporary directory, which is
        // the resource accessor's root.
        run(new ChecksCreateCommandStep(), new String[]{"checks", "create"},
                args("packageFile", packageFile, "packageName", "pkg", "packageContents", "liquibase.checks-settings.conf"));
        String yaml = Files.readString(Path.of(packageFile));
        assertTrue(yaml.contains("checksPackages") && yaml.contains("pkg"), yaml);

        // as the success message tells: checks show --checks-settings-file=<package file> --checks-packages=pkg
        settings = packageFile;
        // With the package file as settings file, show lists the checks of the package named pkg.
        run(new ChecksShowCommandStep(), ChecksShowCommandStep.COMMAND_NAME, args("checksPackages", "pkg"));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("SqlGrantWarn"), out.toString(StandardCharsets.UTF_8));
        Exception e = assertThrows(ChecksPackageNotFoundException.class,
                () -> run(new ChecksShowCommandStep(), ChecksShowCommandStep.COMMAND_NAME, args("checksPackages", "other")));
        assertTrue(e.getMessage().contains("The checks package 'other' was not found"), e.getMessage());

        // With the package file still set as settings file, editing steps such as enable refuse to
        // run.
        e = assertThrows(CommandExecutionException.class,
                () -> run(new ChecksEnableCommandStep(), ChecksEnableCommandStep.COMMAND_NAME, args("checkName", "SqlGrantWarn")));
        assertTrue(e.getMessage().contains("cannot be used with a checks-package file"), e.getMessage());
    }
}
