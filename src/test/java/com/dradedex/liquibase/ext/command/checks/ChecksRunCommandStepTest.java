package com.dradedex.liquibase.ext.command.checks;

import static com.dradedex.liquibase.ext.command.checks.ChecksRunTestSupport.resultsBuilder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.reports.checks.ChecksRunReportParameters;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import liquibase.Scope;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.CompositeResourceAccessor;
import liquibase.resource.DirectoryResourceAccessor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChecksRunCommandStepTest {

    /**
     * Behind the command's licence check: the run reads the settings and the changelog and fires
     * the engine, whose own licence check then skips each check.
     */
    @Test
    void runFiresTheEngineWhichSkipsEachCheckWithoutALicence(@TempDir Path dir) throws Exception {
        CheckSettingsConfig config = CheckSettingsConfig.generateDefaultConfigFromRules(AbstractChecksCommandStep.listAllRules(), null);
        config.getRules().forEach(rule -> rule.setEnabled(true));
        Files.write(dir.resolve("checks.conf"), config.toYaml().getBytes(StandardCharsets.UTF_8));
        CommandScope commandScope = new CommandScope(ChecksRunCommandStep.COMMAND_NAME)
                .addArgumentValue(ChecksRunCommandStep.CHANGELOG_FILE_ARG, "checks-run/two-issues.xml")
                .addArgumentValue(ChecksRunCommandStep.CHECKS_SETTINGS_FILE_ARG, "checks.conf")
                .addArgumentValue(ChecksRunCommandStep.CHECK_NAME_ARG, "TableCommentCheck,SqlGrantWarn");
        commandScope.provideDependency(CustomScriptArguments.class, new CustomScriptArguments(null, false));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        CommandResultsBuilder resultsBuilder = resultsBuilder(commandScope, output);

        Scope.child(Collections.singletonMap(Scope.Attr.resourceAccessor.name(),
                new CompositeResourceAccessor(new DirectoryResourceAccessor(dir.toFile()), new ClassLoaderResourceAccessor())),
                () -> new ChecksRunCommandStep().run(resultsBuilder));

        String text = output.toString();
        assertTrue(text.contains("Changelog Checks Skipped, No Pro License Found:"), text);
        assertTrue(text.contains("TableCommentCheck") && text.contains("SqlGrantWarn"), text);
        assertEquals(0, resultsBuilder.getResult("statusCode"));
        // the Command and Outcome rows of the checks run report
        ChecksRunReportParameters report = (ChecksRunReportParameters) resultsBuilder.getResult("checksRunReport");
        assertEquals("checks run", report.getOperationInfo().getCommand());
        assertEquals("success", report.getOperationInfo().getOperationOutcome());
    }

    @Test
    void anUnknownChecksScopeGetsTheCodesError() throws Exception {
        CommandScope commandScope = new CommandScope(ChecksRunCommandStep.COMMAND_NAME)
                .addArgumentValue(ChecksRunCommandStep.CHANGELOG_FILE_ARG, "checks-run/two-issues.xml")
                .addArgumentValue(ChecksRunCommandStep.CHECKS_SCOPE_ARG, "changelog,tables");
        CommandResultsBuilder resultsBuilder = resultsBuilder(commandScope, new ByteArrayOutputStream());
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new ChecksRunCommandStep().run(resultsBuilder));
        assertTrue(e.getMessage().contains("Check scope value 'changelog,tables' is not valid.  Valid check scope values include: changelog, database"), e.getMessage());
    }
}
