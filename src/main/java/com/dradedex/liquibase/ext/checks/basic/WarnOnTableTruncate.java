/*
 * Flags raw SQL that truncates a table. Modeled changes never match, because no other change types
 * are listed, doCheck(Change) returns a bare context and only unmodeled changeset formats are
 * supported. SQL is first given to the inherited doCheck, which has the two reserved patterns. If
 * that finds nothing, a looser regex runs over the lower-cased, comment-stripped SQL.
 */
package com.dradedex.liquibase.ext.checks.basic;

import com.dradedex.liquibase.ext.checks.config.model.MatcherContext;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.util.StringUtil;

public class WarnOnTableTruncate extends AbstractNotAllowedToContainRule {

    @Override
    public List<Pattern> getReservedPhrase() {
        // Both patterns are anchored at the start. The first needs "truncate table " and the
        // second needs a bracket after TRUNCATE and an optional TABLE, as in "truncate table
        // [orders]" or "truncate [orders]".
        return Arrays.asList(Pattern.compile("^[\\s]*truncate[\\s]+(table)[\\s]+"), Pattern.compile(
                "^\\s*truncate[\\s]+?(table)?\\s*\\["));
    }

    @Override
    public String getFailureMessage() {
        return "Liquibase recommends that changesets which result in tables being truncated are reviewed carefully to" +
                " prevent the unintentional loss of data.  Review this changeset to confirm that the referenced table" +
                " is being truncated safely.";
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
        return "This check warns a user when a table is being truncated so that they can ensure that truncating the " +
                "table won't lead to unintentional loss of data.";
    }

    @Override
    public String getName() {
        return "Warn when 'TRUNCATE TABLE' detected";
    }

    @Override
    public String getShortName() {
        return "ChangeTruncateTableWarn";
    }

    @Override
    public int getPriority() {
        return 100;
    }

    @Override
    public List<Class<? extends Change>> getOtherCompatibleChangeTypes() {
        // No modeled change type is compatible with this rule.
        return new ArrayList<>();
    }

    @Override
    public MatcherContext doCheck(Change change) {
        // Returns a fresh context without setting matchResult, so no modeled change is flagged
        // here.
        return new MatcherContext();
    }

    @Override
    public MatcherContext doCheck(AbstractSQLChange change) {
        MatcherContext matcherContext = new MatcherContext();
        String sql = this.getSql(change);
        // Null or empty SQL yields a context with no match set.
        if (StringUtil.isEmpty(sql)) {
            return matcherContext;
        }
        // A match from the inherited reserved-phrase check is returned unchanged.
        MatcherContext superMatch = super.doCheck(change);
        if (superMatch.matchResult) {
            return superMatch;
        } else {
            sql = StringUtil.stripComments(sql, change.getChangeSet()).toLowerCase();
            // This fallback accepts TRUNCATE, then whitespace, then any non-whitespace character,
            // which covers forms without the TABLE keyword such as "truncate orders". Without
            // MULTILINE, ^ anchors at the start of the whole SQL, so only a TRUNCATE that opens
            // the text counts.
            Pattern pattern = Pattern.compile("^[\\s]*truncate[\\s]+[^\\s]");
            Matcher matcher = pattern.matcher(sql);
            matcherContext.matchResult = matcher.find();
            return matcherContext;
        }
    }

    @Override
    public List<String> getSupportedChangesetFormats() {
        // Only unmodeled (raw SQL) changeset formats are evaluated by this rule.
        return AbstractLiquibaseRule.SupportedChangesetFormats.UNMODELED;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        return null;
    }
}
