/*
 * Writes small YAML settings files into a temporary folder and reads them with
 * CheckSettingsConfigHelper against the full rule list. Each test then checks the resulting config
 * and what the helper wrote back to disk: the version stamp, the backups and their names, rules
 * that were added and parameters that were renamed. The first constructor argument is the file
 * path; when the second is true, missing rules are added to the file, and when it is false an
 * older file is still converted.
 */
package com.dradedex.liquibase.ext.checks.config;

import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.command.checks.AbstractChecksCommandStep;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reading the checks settings file: missing files, the legacy formats the helper converts, and the auto-update.
 */
class CheckSettingsConfigHelperTest {

    /**
     * Every rule the checks command knows; it is passed to read and is also the count that a fully
     * updated file must reach.
     */
    private static final List<AbstractLiquibaseRule> RULES = AbstractChecksCommandStep.listAllRules();

    @TempDir
    Path dir;

    /**
     * Writes the contents to the named file in the temporary folder and returns the path string
     * that the helper takes.
     */
    private String file(String name, String contents) throws Exception {
        Path path = dir.resolve(name);
        Files.writeString(path, contents);
        return path.toString();
    }

    /**
     * Looks up the real id of SqlGrantWarn so that the settings files refer to an existing rule.
     */
    private static String grantId() throws Exception {
        return AbstractChecksCommandStep.findRuleByShortName(RULES, "SqlGrantWarn").getId().toString();
    }

    @Test
    void missingNamedFileIsAnError() {
        String missing = dir.resolve("nothing.conf").toString();
        // A named file that does not exist makes read throw FileNotFoundException rather than
        // falling back to a default config.
        assertThrows(FileNotFoundException.class, () -> new CheckSettingsConfigHelper(missing, true, false).read(RULES));
    }

    @Test
    void unversionedFileGetsInfoSeveritiesAndIsRewrittenOnce() throws Exception {
        // A file with no version key, which is the oldest format.
        String settings = file("old.conf", "rules:\n- enabled: true\n  severity: BLOCKER\n  id: " + grantId() + "\n  shortName: SqlGrantWarn\n");
        CheckSettingsConfig config = new CheckSettingsConfigHelper(settings, false, false).read(RULES);
        // Although the file says BLOCKER, the conversion sets the severity to INFO and stamps
        // version 1.1, and that stamp is also written back to the file.
        assertEquals("INFO", config.getRuleByShortName("SqlGrantWarn").getSeverity().name());
        assertEquals("1.1", config.getVersion());
        String rewritten = Files.readString(Path.of(settings));
        assertTrue(rewritten.contains("version: '1.1'"), rewritten);
    }

    @Test
    void autoUpdateBacksUpAndAddsTheMissingChecksDisabled() throws Exception {
        String settings = file("few.conf", "version: '1.1'\nrules:\n- enabled: true\n  severity: MAJOR\n  id: " + grantId() + "\n  shortName: SqlGrantWarn\n");
        // Only SqlGrantWarn is listed, so with the second argument true, read adds every other
        // rule.
        CheckSettingsConfig config = new CheckSettingsConfigHelper(settings, true, false).read(RULES);
        assertEquals(RULES.size(), config.getRules().size());
        // The listed rule keeps its MAJOR severity, while added rules such as RollbackRequired
        // come in disabled.
        assertEquals("MAJOR", config.getRuleByShortName("SqlGrantWarn").getSeverity().name());
        assertFalse(config.getRuleByShortName("RollbackRequired").isEnabled());
        // Before the update, the file is copied to a numbered backup ending in .01.
        assertTrue(Files.exists(dir.resolve("few.conf.backup.01")));
        // Reading the file again without update finds every rule, which shows that the added rules
        // were written to disk.
        assertEquals(RULES.size(), new CheckSettingsConfigHelper(settings, false, false).read(RULES).getRules().size());

        // with auto-update off, the file is left as it is
        String other = file("few2.conf", Files.readString(dir.resolve("few.conf.backup.01")));
        // The copy holds the file as it was before the update, and reading it with the flag false
        // still yields its single rule.
        assertEquals(1, new CheckSettingsConfigHelper(other, false, false).read(RULES).getRules().size());
    }

    @Test
    void oldPatternParametersAreReplacedAfterABackup() throws Exception {
        // Id of the built-in parent rule that the custom pattern rule copies.
        String parent = AbstractChecksCommandStep.findRuleByShortName(RULES, "PatternAFollowedByPatternB").getId().toString();
        // A custom dynamic rule with its own id that uses the older parameter names
        // PRIMARY_SEARCH_STRING, LOOKAHEAD_SEARCH_STRING and LOOKAHEAD_MESSAGE.
        String settings = file("pattern.conf", "version: '1.1'\nrules:\n- enabled: true\n  severity: INFO\n  id: 6f1c8e5a-2b1a-4d5e-9c1a-1b2c3d4e5f60\n"
                + "  shortName: MyPattern\n  parentRuleId: " + parent + "\n  parameters:\n"
                + "  - parameter: PRIMARY_SEARCH_STRING\n    value: update\n"
                + "  - parameter: LOOKAHEAD_SEARCH_STRING\n    value: where\n"
                + "  - parameter: LOOKAHEAD_MESSAGE\n    value: old message\n");
        CheckSettingsConfig config = new CheckSettingsConfigHelper(settings, true, false).read(RULES);
        DynamicRule copy = config.getDynamicRuleByShortName("MyPattern");
        // The primary string moves to PATTERN_A and the lookahead string to PATTERN_B, MESSAGE is
        // only checked to be set, and the old parameter is gone.
        assertEquals("update", copy.getParameterValue(DynamicRuleParameterEnum.PATTERN_A));
        assertEquals("where", copy.getParameterValue(DynamicRuleParameterEnum.PATTERN_B));
        assertNotNull(copy.getParameterValue(DynamicRuleParameterEnum.MESSAGE));
        assertNull(copy.getParameter(DynamicRuleParameterEnum.PRIMARY_SEARCH_STRING));
        // The backup with suffix .v4.28 keeps the old parameter names, while the file itself now
        // has the new ones.
        assertTrue(Files.readString(dir.resolve("pattern.conf.v4.28")).contains("PRIMARY_SEARCH_STRING"));
        assertTrue(Files.readString(Path.of(settings)).contains("PATTERN_A"));
    }

    @Test
    void classTaggedFileIsReadBackedUpAndRewrittenPlain() throws Exception {
        // A rule entry carrying a YAML class tag, an older form of the file.
        String settings = file("tagged.conf", "version: '1.1'\nrules:\n- !!com.dradedex.liquibase.ext.checks.config.model.BasicRule\n"
                + "  enabled: false\n  severity: INFO\n  id: " + grantId() + "\n  shortName: SqlGrantWarn\n");
        CheckSettingsConfig config = new CheckSettingsConfigHelper(settings, true, false).read(RULES);
        assertFalse(config.getRuleByShortName("SqlGrantWarn").isEnabled());
        // The tagged text survives in the .v4.23 backup, and the rewritten file contains no tags.
        assertTrue(Files.readString(dir.resolve("tagged.conf.v4.23")).contains("!!com.dradedex"));
        assertFalse(Files.readString(Path.of(settings)).contains("!!"));
    }
}
