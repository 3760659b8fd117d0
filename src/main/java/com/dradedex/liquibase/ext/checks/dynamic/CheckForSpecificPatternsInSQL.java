/*
 * Flags changes whose SQL contains a match for a configured regex. Each evaluation reads the
 * rule's parameters and compiles the search pattern, then runs doCheck on every change. doCheck
 * applies the optional path filter, gets the SQL directly or by generating it, can strip comments
 * and split statements, and reports the outcome in a MatcherContext. A match records a failure
 * whose message comes from the template. An IllegalStateException from doCheck records a different
 * failure and the loop goes on to the next change. Forward and rollback runs share this path, and
 * the result comes from returnAtEndOfRule once every change has been checked.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.MatcherContext;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseDynamicForecastRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.structure.DatabaseObject;
import liquibase.util.StringUtil;

/**
 * Fails a change whose SQL contains a match for the user-supplied regex, optionally limited to
 * changelog paths that match a path filter.
 */
public class CheckForSpecificPatternsInSQL extends AbstractLiquibaseDynamicForecastRule {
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

    /**
     * The rule needs a Database to generate SQL, so this overload, like the DatabaseObject one, is
     * not supported.
     */
    @Override
    public boolean internalEvaluate(ChangeSet changeSet, DynamicRule dynamicRule) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, Database database, DynamicRule dynamicRule) {
        // Forward evaluation uses the changeset's own changes. Rollback evaluation uses the
        // supplied changes with isRollback true.
        return doEvaluate(changeSet.getChanges(), changeSet, dynamicRule, database, false);
    }

    /**
     * Shared by forward and rollback evaluation. isRollback only reaches the matching-failure call
     * and returnAtEndOfRule.
     */
    private boolean doEvaluate(List<Change> changes, ChangeSet changeSet, DynamicRule dynamicRule, Database database, boolean isRollback) {
        DynamicRuleParameter searchStringParam = dynamicRule.getParameter(DynamicRuleParameterEnum.SEARCH_STRING);
        DynamicRuleParameter messageParam = dynamicRule.getParameter(DynamicRuleParameterEnum.MESSAGE);
        DynamicRuleParameter stripCommentsParam = dynamicRule.getParameter(DynamicRuleParameterEnum.STRIP_COMMENTS);
        DynamicRuleParameter pathFilterParam = dynamicRule.getParameter(DynamicRuleParameterEnum.PATH_FILTER_REGEX);
        DynamicRuleParameter splitStatementsParam = dynamicRule.getParameter(DynamicRuleParameterEnum.SPLIT_STATEMENTS);
        // Search string, message and strip-comments are required. The path filter and statement
        // splitting may be absent and stay null.
        Objects.requireNonNull(searchStringParam);
        Objects.requireNonNull(messageParam);
        Objects.requireNonNull(stripCommentsParam);


        // Compiled once per evaluation with no flags, so matching is case-sensitive and '.' does
        // not cross newlines, unlike AbstractRegexHelperCheck.
        final Pattern searchString = Pattern.compile((String) searchStringParam.getValue());
        // The casts require String and Boolean values, and any other value type throws
        // ClassCastException here.
        final String messageTemplate = (String) messageParam.getValue();
        final Boolean stripComments = (Boolean) stripCommentsParam.getValue();
        String pathFilter = null;
        if (pathFilterParam != null) {
            pathFilter = (String) pathFilterParam.getValue();
        }
        // A missing split parameter leaves this null, and doCheck treats null the same as false
        // because it tests with Boolean.TRUE.equals.
        Boolean splitStatements = null;
        if (splitStatementsParam != null) {
            splitStatements = (Boolean) splitStatementsParam.getValue();
        }

        // With an empty change list no failure is recorded and the result depends only on
        // returnAtEndOfRule.
        for (Change change : changes) {
            try {
                // stripComments is unboxed here, so a null value throws.
                if (doCheck(change, database, searchString, stripComments, pathFilter, splitStatements).matchResult) {
                    addFailureRuleIteration(changeSet, getFailureMessage(messageTemplate, searchString, changeSet, pathFilter), dynamicRule, isRollback);
                }
            } catch (IllegalStateException ise) {
                // Only IllegalStateException is caught. Any other exception from doCheck, such as
                // an invalid path-filter regex, propagates out of the evaluation.
                Scope.getCurrentScope().getLog(CheckForSpecificPatternsInSQL.class).info("Error generating SQL for change '" + change.getDescription() + "': " + ise.getMessage());
                // Uses the overload without isRollback.
                addFailureRuleIteration(changeSet, "Unable to generate SQL for change '" + change.getDescription() + "'." +
                        " Checks executed against the H2 database for this object type are not available.", dynamicRule);
            }
        }
        // Runs after the loop, so the result reflects every failure recorded for this changeset.
        return returnAtEndOfRule(changeSet, dynamicRule, isRollback);
    }

    @Override
    public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> changes, Database database, DynamicRule dr) {
        return doEvaluate(changes, changeSet, dr, database, true);
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule dynamicRule) {
        throw new UnsupportedOperationException();
    }

    /**
     * Public and static so other code can run the same match. A skipped path or empty SQL returns
     * the context as created. doEvaluate reads only matchResult.
     */
    public static MatcherContext doCheck(Change change, Database database, Pattern searchString, boolean stripComments, String pathFilter, Boolean splitStatements) throws IllegalStateException {
        ChangeSet changeSet = change.getChangeSet();
        MatcherContext matcherContext = new MatcherContext();

        // The whole file path must match the filter. For example, "changelogs/.*" skips
        // "db/changelogs/a.sql". The filter is compiled per change.
        if (StringUtil.isNotEmpty(pathFilter)) {
            String filePath = changeSet.getFilePath();
            // An invalid filter throws PatternSyntaxException, which is an
            // IllegalArgumentException and is not caught by doEvaluate.
            if (!Pattern.compile(pathFilter).matcher(filePath).matches()) {
                Scope.getCurrentScope().getLog(CheckForSpecificPatternsInSQL.class).fine("Skipping change " + change + " from changeset " + changeSet  + " because the path filter does not match the path of this changeset.");
                return matcherContext;
            }
        }

        String sql;
        // SQL changes supply their own SQL text. Every other change type has its SQL generated for
        // the given database, and an IllegalStateException from that step is reported by
        // doEvaluate as unable to generate SQL.
        if (change instanceof AbstractSQLChange) {
            sql=getSql((AbstractSQLChange) change);
        } else {
            sql = generateSqlFromChange(change, database);
        }

        if (stripComments) {
            // Comments are stripped with the changeset passed along.
            sql = StringUtil.stripComments(sql, changeSet);
        }

        // A change whose SQL is only comments becomes empty after stripping and counts as no
        // match.
        if (StringUtil.isEmpty(sql)) {
            return matcherContext;
        }

        // Detect patterns in multi-statement SQL
        if (Boolean.TRUE.equals(splitStatements)) {
            // Each split statement is searched on its own. This branch sets only matchResult, so
            // start, end and sqlText stay unset.
            String[] strings = StringUtil.processMultiLineSQL(sql, stripComments, splitStatements, AbstractMaxAffectedRows.getEndDelimiter(changeSet));
            matcherContext.matchResult = Arrays.stream(strings).anyMatch(s -> searchString.matcher(s).find());
            return matcherContext;
        }

        // find() succeeds on a match anywhere in the SQL.
        Matcher matcher = searchString.matcher(sql);
        // Only the first match's span is kept. For example, pattern DROP in "DROP a; DROP b" gives
        // start 0 and end 4.
        matcherContext.matchResult = matcher.find();
        if (matcherContext.matchResult) {
            matcherContext.start = matcher.start();
            matcherContext.end = matcher.end();
            matcherContext.sqlText = sql;
        }
        return matcherContext;
    }

    private String getFailureMessage(String messageTemplate, Pattern searchString, ChangeSet changeSet, String pathFilter) {
        // String.replace substitutes every occurrence of a placeholder. For example, a template
        // containing <CHANGESET> twice, for changeset id 42, yields 42 in both places.
        String msg = messageTemplate.replace("<" + DynamicRuleParameterEnum.SEARCH_STRING + ">", searchString.pattern())
                .replace("<CHANGESET>", changeSet.getId());

        // Without a path filter, the path placeholder is filled with the changeset's file path. The
        // default message contains it.
        if (StringUtil.isNotEmpty(pathFilter)) {
            msg = msg.replace("<" + DynamicRuleParameterEnum.PATH_FILTER_REGEX + ">", pathFilter);
        } else {
            // With no filter configured the message reports the actual file path in place of the
            // filter.
            msg = msg.replace("<" + DynamicRuleParameterEnum.PATH_FILTER_REGEX + ">", changeSet.getFilePath());
        }
        return msg;
    }

    @Override
    public String getDescription() {
        return "This check scans SQL for the presence of specific patterns in specified changelog paths, and warns the user when they are found.";
    }

    @Override
    public String getShortName() {
        return "SqlUserDefinedPatternCheck";
    }

    @Override
    public int getPriority() {
        return 60;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        // The MESSAGE default holds the three placeholders that getFailureMessage fills in.
        return Arrays.asList(
            new RuleParameter<>(DynamicRuleParameterEnum.SEARCH_STRING),
            new RuleParameter<>(DynamicRuleParameterEnum.MESSAGE, null, null, "A match for regular expression <" + DynamicRuleParameterEnum.SEARCH_STRING + "> was detected in Changeset <CHANGESET> in changelog path <" + DynamicRuleParameterEnum.PATH_FILTER_REGEX +">.", false),
            new RuleParameter<>(DynamicRuleParameterEnum.STRIP_COMMENTS),
            new RuleParameter<>(DynamicRuleParameterEnum.PATH_FILTER_REGEX, null, null, null, true, true),
            new RuleParameter<>(DynamicRuleParameterEnum.SPLIT_STATEMENTS, null, null, null, true, true)
        );
    }
}
