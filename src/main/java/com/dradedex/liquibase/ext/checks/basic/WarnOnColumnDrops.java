/*
 * Flags changesets that drop a column, covering both modeled dropColumn changes and raw SQL.
 * Modeled changes match on type alone in doCheck(Change). SQL changes go through
 * doCheck(AbstractSQLChange), which first requires both "alter table" and "drop " in the
 * lower-cased, comment-free SQL. It then tries the inherited reserved-phrase check, and otherwise
 * treats any DROP as a column drop unless one of the NOT_MATCHES phrases appears.
 */
package com.dradedex.liquibase.ext.checks.basic;

import com.dradedex.liquibase.ext.checks.config.model.MatcherContext;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.change.core.DropColumnChange;
import liquibase.util.StringUtil;

/**
 * <h2>Warn When Dropping Columns</h2>
 *
 * <p>Handles the warnings for Change types like:</p>
 *
 * <ul>
 *     <li>Raw {@code ALTER TABLE} {@code DROP ...} SQL</li>
 *     <li>{@link liquibase.change.core.DropColumnChange DropColumn}</li>
 * </ul>
 *
 * <p>
 * Dropping a column loses any data stored in it, so changesets doing so are flagged for review.
 * </p>
 *
 * <p>{@link #doCheck(AbstractSQLChange)} in this class excludes {@code DROP} statements in an
 * {@code ALTER TABLE} that do not drop a column.</p>
 *
 * @see AbstractNotAllowedToContainRule
 */
public class WarnOnColumnDrops extends AbstractNotAllowedToContainRule {


    /**
     * DROP statements that might look like a column drop, but aren't.
     */
    private static final String[] NOT_MATCHES = {
            "drop foreign", "drop primary", "drop index", "drop key", "drop unique", "drop check", "drop constraint",
            "drop partition"
    };


    /**
     * Both patterns are lower-case. One matches DROP COLUMN followed by whitespace, as in "drop
     * column price ". The other matches DROP COLUMN followed by optional whitespace and an opening
     * bracket, as in "drop column [price]".
     */
    @Override
    public List<Pattern> getReservedPhrase() {
        return Arrays.asList(
                Pattern.compile("drop[\\s]+column[\\s]+"),
                Pattern.compile("drop[\\s]+column[\\s]*\\[")
        );
    }

    @Override
    public String getFailureMessage() {
        return "Liquibase recommends that changesets which result in columns being dropped are reviewed carefully to " +
                "prevent the unintentional loss of data.  Review this changeset to confirm that the referenced column" +
                " is being dropped safely.";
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
        return "This check warns a user when a column is being dropped so that they can ensure that dropping the " +
                "column won't lead to unintentional loss of data.";
    }

    @Override
    public String getName() {
        return "Warn when 'DROP COLUMN' detected";
    }

    @Override
    public String getShortName() {
        return "ChangeDropColumnWarn";
    }

    @Override
    public int getPriority() {
        return 40;
    }

    @Override
    public List<Class<? extends Change>> getOtherCompatibleChangeTypes() {
        // Listing DropColumnChange lets the modeled change type reach doCheck(Change) as well as
        // the SQL path.
        return Collections.singletonList(DropColumnChange.class);
    }

    @Override
    public MatcherContext doCheck(AbstractSQLChange change) {
        MatcherContext matcherContext = new MatcherContext();
        String sql = this.getSql(change);
        // Null or empty SQL yields a context with no match set.
        if (StringUtil.isEmpty(sql)) {
            return matcherContext;
        }
        // Lower-casing lets the lower-case literals below match SQL written in any case, and
        // stripping comments keeps commented-out drops from counting.
        sql = StringUtil.stripComments(sql, change.getChangeSet()).toLowerCase();
        // Both substrings are searched across the whole SQL text, so they need not appear in the
        // same statement.
        if (sql.contains("alter table") && sql.contains("drop ")) {
            MatcherContext superMatch = super.doCheck(change);
            if (superMatch.matchResult) {
                return superMatch;
            } else {
                // When no reserved phrase matched, any listed non-column drop anywhere in the SQL
                // cancels the match. For example, "alter table t drop constraint fk1" contains
                // "drop constraint" and so yields no match.
                for (String notMatch : NOT_MATCHES) {
                    if (sql.contains(notMatch)) {
                        return matcherContext;
                    }
                }
                // Any remaining DROP inside an ALTER TABLE counts as a column drop. For example,
                // "alter table t drop price" omits the COLUMN keyword and still matches here.
                matcherContext.matchResult = true;
                return matcherContext;
            }
        }
        return matcherContext;
    }

    @Override
    public MatcherContext doCheck(Change change) {
        MatcherContext matcherContext = new MatcherContext();
        // Only the change's type is checked; the name of the dropped column plays no part.
        matcherContext.matchResult = change instanceof DropColumnChange;
        return matcherContext;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        return null;
    }
}
