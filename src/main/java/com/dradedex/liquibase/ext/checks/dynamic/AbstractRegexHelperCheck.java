package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseDynamicForecastRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.structure.DatabaseObject;
import liquibase.util.StringUtil;

/**
 * Base for checks that look for two user-supplied regexes in a change's SQL and decide, from their
 * presence and order, whether the change fails.
 */
public abstract class AbstractRegexHelperCheck extends AbstractLiquibaseDynamicForecastRule {

    public enum Direction {FORWARD,BACKWARD}
    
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
     * Placeholders are replaced as literal text, not as regexes. A template with no placeholders
     * is returned unchanged.
     */
    private String getFailureMessage(String messageTemplate, String primarySearchString, String secondarySearchString, ChangeSet changeSet) {
        return messageTemplate.replace("<" + DynamicRuleParameterEnum.PATTERN_A + ">", primarySearchString)
                        .replace("<" + DynamicRuleParameterEnum.PATTERN_B + ">", secondarySearchString)
                        .replace("<CHANGESET>", changeSet.getId());
    }

    /**
     * Get a Boolean parameter for case-sensitivity that's user configurable.
     * Used by subclasses where want to allow for the user to change the default behavior.
     */
    protected Boolean getCaseSensitiveParam(DynamicRule dynamicRule) {
        // The enum default applies whenever the rule holds no stored value for this parameter.
        Boolean caseSensitive = (Boolean) DynamicRuleParameterEnum.CASE_SENSITIVE.defaultValue;
        if ((dynamicRule.getParameterValue(DynamicRuleParameterEnum.CASE_SENSITIVE) != null)) {
            caseSensitive = (Boolean) dynamicRule.getParameterValue(DynamicRuleParameterEnum.CASE_SENSITIVE);
        }
        return caseSensitive;
    }

    /**
     * Get the sql from a change.  Will strip out comments if param `stripComments` is true.
     *
     * @throw IllegalStateException
     */
    protected String getSql(Change change, Database database, boolean stripComments) {

        String sql;

        if (change instanceof AbstractSQLChange) {
            sql = getSql((AbstractSQLChange) change);
        } else {
            sql = generateSqlFromChange(change, database);
        }

        if (stripComments) {
            sql = StringUtil.stripComments(sql);
        }

        // SQL that is empty, or empty after stripping comments, becomes null, and doCheck then
        // reports no failure for that change.
        if (StringUtil.isEmpty(sql)) {
            return null;
        }

        return sql;
    }

    @Override
    public int getPriority() {
        return 65;
    }

    /**
     * DOTALL lets the ".*?" wrappers in doCheck cross newlines, so multi-line SQL is searched as
     * one text.
     */
    protected int getFlags(boolean caseSensitive) {
        // DOTALL and MULTILINE
        int flags = Pattern.DOTALL | Pattern.MULTILINE;

        if (!caseSensitive) {
            flags |= Pattern.CASE_INSENSITIVE;
        }
        return flags;
    }

    /**
     * Leverage the `find` behavior of regex to determine if the `searchString` appears before or after the `searchString2`
     * in the sql of the supplied change.  This uses `Pattern.find`, so for instance `gender` will match `gender` and `engender`.
     * You can supply a word boundary (\b) to avoid this behavior.
     * @param direction - determines whether to find the format "search1 search2" or "search2 search1"
     * @param bothPresentDesired - Is it a problem when both strings are present?
     */
    protected boolean doCheck(Change change, Database database, String searchString, String searchString2, boolean stripComments, boolean caseSensitive, Direction direction, boolean bothPresentDesired) throws IllegalStateException {

        String sql = getSql(change, database, stripComments);
        if (sql == null) {
            return false;
        }

        int flags = getFlags(caseSensitive);

        // matches() must consume the whole SQL, hence the ".*?" on both sides. The search strings
        // are spliced in as raw regex, each in a non-capturing group so that an alternation stays
        // inside it. If the primary pattern is absent, the change never fails, whatever
        // bothPresentDesired is.
        Pattern p1 = Pattern.compile(".*?(?:" + searchString + ").*?", flags);
        if (!p1.matcher(sql).matches()) {
            return false;
        }

        final Pattern p2;
        // FORWARD looks for A followed later by B. BACKWARD looks for B followed later by A.
        if (direction == Direction.FORWARD) {
            p2 = Pattern.compile(".*?(?:" + searchString + ").*?(?:" + searchString2 + ").*?", flags);
        } else {
            p2 = Pattern.compile(".*?(?:" + searchString2 + ").*?(?:" + searchString + ").*?", flags);
        }

        boolean found = p2.matcher(sql).find();
        // Fails exactly when found equals bothPresentDesired. For example, with bothPresentDesired
        // false, SQL containing A but no B after it returns true and is reported.
        return (bothPresentDesired && found) || (!bothPresentDesired && !found);
    }

    /**
     * This is where we actually evaluate the rule.
     */
    protected boolean doEvaluate(List<Change> changes, ChangeSet changeSet, DynamicRule dynamicRule, Database database, boolean isRollback, Direction direction, boolean bothPresentDesired) {
        DynamicRuleParameter primarySearchStringParam = dynamicRule.getParameter(DynamicRuleParameterEnum.PATTERN_A);
        DynamicRuleParameter secondarySearchStringParam = dynamicRule.getParameter(DynamicRuleParameterEnum.PATTERN_B);
        DynamicRuleParameter messageParam = dynamicRule.getParameter(DynamicRuleParameterEnum.MESSAGE);
        // Any missing parameter yields a single failure for the changeset, and no change is
        // checked.
        if (primarySearchStringParam == null || secondarySearchStringParam == null || messageParam == null) {
            addFailureRuleIteration(changeSet, "This check requires manual intervention to update the checks-settings file, which will need to be integrated into your source control by an authorized user. Please run \"liquibase checks customize --checkname=" + dynamicRule.getShortName() + " --auto-update=on\" and accept the default values to enable liquibase to make the changes. To suppress this message, disable this check.", dynamicRule, isRollback);
            return returnAtEndOfRule(changeSet, dynamicRule, isRollback);
        }

        DynamicRuleParameter stripCommentsParam = dynamicRule.getParameter(DynamicRuleParameterEnum.STRIP_COMMENTS);
        // STRIP_COMMENTS must be configured. Its value is also unboxed when passed to doCheck, so
        // a null value throws.
        Objects.requireNonNull(stripCommentsParam);


        final String searchString = (String) primarySearchStringParam.getValue();
        final String searchString2 = (String) secondarySearchStringParam.getValue();
        final String messageTemplate = (String) messageParam.getValue();
        final Boolean stripComments = (Boolean) stripCommentsParam.getValue();
        Boolean caseSensitive = getCaseSensitiveParam(dynamicRule);

        for (Change change : changes) {
            try {
                if (doCheck(change, database, searchString, searchString2, stripComments, caseSensitive, direction, bothPresentDesired)) {
                    addFailureRuleIteration(changeSet, getFailureMessage(messageTemplate, searchString, searchString2,
                        changeSet), dynamicRule, isRollback);
                }
            } catch (IllegalStateException ise) {
                Scope.getCurrentScope().getLog(AbstractRegexHelperCheck.class).info("Error generating SQL for change '" + change.getDescription() + "': " + ise.getMessage());
                // Logged at info level, and this failure uses the overload without isRollback.
                addFailureRuleIteration(changeSet,
                        "Unable to generate SQL for change '" + change.getDescription() + "'." +
                                " Checks executed against the H2 database for this object type are not available."
                        , dynamicRule);
            }
        }
        return returnAtEndOfRule(changeSet, dynamicRule, isRollback);
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, DynamicRule dynamicRule) {
        // Evaluation only runs through doEvaluate from subclasses. These entry points always
        // throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule dynamicRule) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final List<RuleParameter<?>> getParameters() {
        // Final, so every subclass exposes the same parameters. Only the default message differs.
        return Arrays.asList(
                new RuleParameter<>(DynamicRuleParameterEnum.PATTERN_A),
                new RuleParameter<>(DynamicRuleParameterEnum.PATTERN_B),
                new RuleParameter<>(DynamicRuleParameterEnum.CASE_SENSITIVE),
                new RuleParameter<>(DynamicRuleParameterEnum.MESSAGE, null,null, getDefaultValueForMessage(), false),
                new RuleParameter<>(DynamicRuleParameterEnum.STRIP_COMMENTS)
        );
    }

    public abstract String getDefaultValueForMessage();
}
