/*
 * Tests the formatted SQL changelog parser that adds include, includeAll and rollback file
 * directives. Without a licence, plain changesets still parse, while rollback scripts and include
 * directives are refused with an error naming the Pro key. The private include handlers are called
 * by reflection with a matched directive line to exercise the licensed path. Rollback SQL files
 * resolve relative to the changelog only when asked.
 */
package com.dradedex.liquibase.ext.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.change.core.RawSQLChange;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.IncludeAllFilter;
import liquibase.exception.ChangeLogParseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.parser.ChangeLogParser;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.ResourceAccessor;
import liquibase.ui.ConsoleUIService;

import org.junit.jupiter.api.Test;

class ProFormattedSqlChangeLogParserTest {

    private static final String MAIN = "logging/formatted/main.sql";
    private final ResourceAccessor accessor = new ClassLoaderResourceAccessor();
    /**
     * INCLUDE_PATTERN and INCLUDE_ALL_PATTERN are read from this instance, and call invokes the
     * private handlers on it.
     */
    private final ProFormattedSqlChangeLogParser parser = new ProFormattedSqlChangeLogParser();

    /** Only b.sql passes, so includeAll with filter: shows the filter is applied (and not taken as a comparator). */
    public static class OnlyB implements IncludeAllFilter {
        @Override
        public boolean include(String changeLogPath) {
            return changeLogPath.endsWith("b.sql");
        }
    }

    @Test
    void unlicensedParseKeepsPlainChangesetsAndRefusesDirectives() throws Exception {
        // The test depends on there being no valid licence in its environment.
        assertTrue(!LicenseServiceUtils.isProLicenseValid());
        ChangeLogParser chosen = ChangeLogParserFactory.getInstance().getParser(MAIN, accessor);
        // The factory must pick this parser over the host's for a .sql changelog.
        assertInstanceOf(ProFormattedSqlChangeLogParser.class, chosen);

        ByteArrayOutputStream ui = new ByteArrayOutputStream();
        ConsoleUIService uiService = new ConsoleUIService();
        uiService.setOutputStream(new PrintStream(ui, true));
        // The UI service goes in through the scope, so the parser's rollback error is written to
        // the ui buffer.
        DatabaseChangeLog changeLog = Scope.child(Map.of(Scope.Attr.ui.name(), uiService),
                () -> chosen.parse(MAIN, new ChangeLogParameters(), accessor));

        ChangeSet changeSet = changeLog.getChangeSets().get(0);
        // The raw SQL keeps its start line in the file, 4 for main.sql.
        assertEquals(4, ((RawSQLChange) changeSet.getChanges().get(0)).getSqlStartLine());
        // The rollback is dropped and only reported, so parsing still succeeds.
        assertTrue(changeSet.getRollback().getChanges().isEmpty());
        assertTrue(ui.toString().contains("ERROR: Using rollback scripts with formatted SQL requires a valid Liquibase Pro key"));

        DatabaseChangeLog other = new DatabaseChangeLog(MAIN);
        ChangeLogParseException refused = assertThrows(ChangeLogParseException.class,
                () -> parser.handleAdditionalLines(other, accessor, "--include file:sql/inc1.sql"));
        assertTrue(refused.getMessage().startsWith("ERROR: Using include with formatted SQL requires a valid Liquibase Pro key"));
    }

    @Test
    void includeAndIncludeAllAddTheChangesetsBehindTheLicenceCheck() throws Exception {
        DatabaseChangeLog changeLog = new DatabaseChangeLog(MAIN);
        // Included changelogs need parameters on the parent changelog.
        changeLog.setChangeLogParameters(new ChangeLogParameters());
        call("include", parser.INCLUDE_PATTERN, changeLog, "--include file:sql/inc1.sql relativeToChangelog:true labels:lbl");
        call("includeAll", parser.INCLUDE_ALL_PATTERN, changeLog, "--includeAll path:sql/more relativeToChangelog:true");
        call("includeAll", parser.INCLUDE_ALL_PATTERN, changeLog,
                "--includeAll path:sql/more relativeToChangelog:true filter:" + OnlyB.class.getName());

        List<String> ids = changeLog.getChangeSets().stream().map(ChangeSet::getId).collect(Collectors.toList());
        // inc-1 comes from the include, all-a and all-b from the unfiltered includeAll, then only
        // all-b again, since OnlyB rejects a.sql.
        assertEquals(List.of("inc-1", "all-a", "all-b", "all-b"), ids);
        // The labels:lbl option of the include line is applied to the included changeset.
        assertEquals("lbl", changeLog.getChangeSets().get(0).buildFullLabels());

        Exception missing = assertThrows(InvocationTargetException.class,
                () -> call("include", parser.INCLUDE_PATTERN, changeLog, "--include file:sql/missing.sql relativeToChangelog:true"));
        assertInstanceOf(ChangeLogParseException.class, missing.getCause());
        // The error names the file that could not be found.
        assertTrue(missing.getCause().getMessage().contains("missing.sql"), missing.getCause().getMessage());
    }

    @Test
    void rollbackSqlFileIsReadRelativeToTheChangelog() throws Exception {
        // With relativeToChangelog true, sql/rb_main.sql is read from the folder of main.sql.
        assertEquals("DROP TABLE logging_main;", parser.readRollbackSqlFile("sql/rb_main.sql", accessor, MAIN, true, "UTF-8").trim());
        // With false, the same path is looked up on its own and not found.
        assertThrows(Exception.class, () -> parser.readRollbackSqlFile("sql/rb_main.sql", accessor, MAIN, false, "UTF-8"));
    }

    /**
     * The private handlers read the directive from the matcher's groups, so the line must fully
     * match before the call.
     */
    private void call(String method, Pattern pattern, DatabaseChangeLog changeLog, String line) throws Exception {
        Matcher matcher = pattern.matcher(line);
        assertTrue(matcher.matches());
        Method m = ProFormattedSqlChangeLogParser.class.getDeclaredMethod(method, DatabaseChangeLog.class, ResourceAccessor.class, Matcher.class);
        m.setAccessible(true);
        m.invoke(parser, changeLog, accessor, matcher);
    }
}
