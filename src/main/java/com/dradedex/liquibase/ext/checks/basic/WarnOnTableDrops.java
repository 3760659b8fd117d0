/*
 * Flags changesets that drop a table, along two paths. Modeled changes go through doCheck(Change),
 * which matches only DropTableChange, the same single type listed by
 * getOtherCompatibleChangeTypes. Raw SQL has no override here and is left to the inherited check,
 * which is fed the patterns from getReservedPhrase.
 */
package com.dradedex.liquibase.ext.checks.basic;

import com.dradedex.liquibase.ext.checks.config.model.MatcherContext;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import liquibase.change.Change;
import liquibase.change.core.DropTableChange;

/**
 * Flags dropTable changes and raw SQL that matches the reserved phrases; the base class does the
 * raw SQL matching.
 */
public class WarnOnTableDrops extends AbstractNotAllowedToContainRule {

    /**
     * The \b after "table" keeps "drop tablespace ts" from matching, since "table" is followed
     * there by a word character and not by a bracket.
     */
    @Override
    public List<Pattern> getReservedPhrase() {
        // [\s]* allows zero whitespace, so "droptable" also matches. The second pattern covers a
        // bracket-quoted name such as "drop table[t]".
        return Arrays.asList(Pattern.compile("drop[\\s]*table\\b"), Pattern.compile("drop[\\s]*table\\["));
    }

    @Override
    public String getFailureMessage() {
        return "Liquibase recommends that changesets which result in tables being dropped are reviewed carefully to " +
                "prevent the unintentional loss of data.  Review this changeset to confirm that the referenced table " +
                "is being dropped safely.";
    }

    @Override
    public List<ScopeEnum> getScope() {
        return Collections.singletonList(ScopeEnum.CHANGELOG);
    }

    @Override
    public List<String> getTags() {
        return null;
    }

    @Override
    public String getMinLiquibaseVersion() {
        return null;
    }

    @Override
    public String getMaxLiquibaseVersion() {
        return null;
    }

    @Override
    public String getDescription() {
        return "This check warns a user when a table is being dropped so that they can ensure that dropping the " +
                "table won't lead to unintentional loss of data.";
    }

    @Override
    public String getName() {
        return "Warn when 'DROP TABLE' detected";
    }

    @Override
    public String getShortName() {
        return "ChangeDropTableWarn";
    }

    @Override
    public int getPriority() {
        // Priority 30 is lower than the column-drop (40), data-type (50) and truncate (100) rules
        // in this package.
        return 30;
    }

    @Override
    public List<Class<? extends Change>> getOtherCompatibleChangeTypes() {
        // Collections.singletonList returns an immutable one-element list, so callers cannot add
        // types to it.
        return Collections.singletonList(DropTableChange.class);
    }

    @Override
    public MatcherContext doCheck(Change change) {
        // A modeled dropTable change is always flagged.
        MatcherContext matcherContext = new MatcherContext();
        // instanceof is false for null, so a null change yields no match rather than an exception.
        matcherContext.matchResult = change instanceof DropTableChange;
        return matcherContext;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        return null;
    }
}
