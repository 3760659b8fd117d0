/*
 * Reports raw-SQL changes whose GRANT statements name any privilege from a configured
 * comma-separated list. For each AbstractSQLChange, doExecute tries every configured privilege
 * through doCheck. doCheck lowercases the SQL, walks each grant found by GRANT_PATTERN and
 * compares the privilege names that grant captured. All hits for one change are joined into a
 * single failure message. Forward and rollback evaluation share doExecute, which takes its result
 * from returnAtEndOfRule. Database-object evaluation throws.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseDynamicForecastRule;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.structure.DatabaseObject;
import liquibase.util.StringUtil;

public class SqlNotAllowedToGrantOfSpecificPrivileges extends AbstractLiquibaseDynamicForecastRule {

    /**
     * Lazily captures the text between "grant" and the first whitespace-delimited "to", skipping
     * an optional "on ..." clause; DOTALL lets a grant span several lines. The literals are
     * lowercase, so the pattern only works on SQL that has already been lowercased. Example:
     * "grant select, insert on t to bob" captures "select, insert".
     */
    private final static Pattern GRANT_PATTERN = Pattern.compile("grant\\s+(.*?)\\s+(?:on\\s.*?\\s)?to\\s+", Pattern.DOTALL);

    @Override
    public String getName() {
        return "Warn on Grant of Specific Privileges";
    }

    @Override
    public List<ScopeEnum> getScope() {
        return Collections.singletonList(ScopeEnum.CHANGELOG);
    }

    @Override
    public List<String> getTags() {
        return Collections.emptyList();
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
    public String getShortName() {
        return "SqlGrantSpecificPrivsWarn";
    }

    private boolean doExecute(List<Change> changes, ChangeSet changeSet, DynamicRule dynamicRule, boolean isRollback) {

        DynamicRuleParameter privilegeList = dynamicRule.getParameter(DynamicRuleParameterEnum.PRIVILEGE_LIST);
        // The parameter must be present or requireNonNull throws. The split does not trim, so
        // "SELECT, ALL" yields "SELECT" and " ALL"; doCheck trims before comparing, but the
        // failure message keeps the untrimmed text.
        String[] privileges = ((String) Objects.requireNonNull(privilegeList).getValue()).split(",");

        for (Change change : changes) {
            // Only SQL-based changes are examined; modeled changes are not inspected by this
            // check.
            if (change instanceof AbstractSQLChange) {

                // A fresh list for each change makes each failure name only the privileges found
                // in that change.
                List<String> forbiddenPrivileges = new ArrayList<>();

                for (String privilege : privileges) {
                    if (doCheck((AbstractSQLChange) change, privilege)) {
                        // The configured spelling is reported, wrapped in single quotes, rather
                        // than the text found in the SQL.
                        forbiddenPrivileges.add("'" + privilege +"'");
                    }
                }

                if (forbiddenPrivileges.size() > 0) {
                    // At most one failure per change; with "SELECT,DELETE" both granted in
                    // changeset 7, the message reads "Changeset 7 contains 'SELECT','DELETE'".
                    addFailureRuleIteration(changeSet, getFailureMessage(" contains ", forbiddenPrivileges, changeSet), dynamicRule, isRollback);
                }
            }
        }
        return returnAtEndOfRule(changeSet, dynamicRule, isRollback);
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, DynamicRule dynamicRule) {
        return doExecute(changeSet.getChanges(), changeSet, dynamicRule, false);
    }

    @Override
    public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> changes, Database database, DynamicRule dynamicRule) {
        return doExecute(changes, changeSet, dynamicRule, true);
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule dynamicRule) {
        throw new UnsupportedOperationException();
    }

    /**
     * Every grant found in the SQL is examined. Matching is case-insensitive and strips
     * double quotes from the configured name, so "\"ALL\"" matches "grant all to x". The SQL is
     * fetched and lowercased again for every configured privilege.
     */
    private boolean doCheck(AbstractSQLChange change, String privilege) {
        // Lowercasing here lets the lowercase pattern match GRANT written in any case.
        String sql = getSql(change).toLowerCase();
        Matcher matcher = GRANT_PATTERN.matcher(sql);
        // Every grant in the SQL is tried, and the method returns on the first one that names the
        // privilege.
        while (matcher.find()) {
            String capture = matcher.group(1);
            if (capture != null) {
                String[] privileges = capture.split(",");
                // Each captured item must equal the whole configured name, so a configured "all"
                // does not match "grant all privileges to x", because the captured item is "all
                // privileges".
                List<String> foundPrivilege = Arrays.stream(privileges).filter(p -> p.trim().toLowerCase().equals(privilege.toLowerCase().trim().replace("\"", ""))).collect(Collectors.toList());
                if (foundPrivilege.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The "all" argument is the connecting text placed between the changeset id and the joined
     * privilege list.
     */
    private String getFailureMessage(String all, List<String> privilegeList,
                                     ChangeSet changeSet) {
        String message = StringUtil.join(privilegeList, ",");
        return "Changeset " + changeSet.getId() + all + message;
    }

    @Override
    public String getDescription() {
        return "This check warns a user when changeset includes or generates sql that grants specific privileges to a user or role";
    }

    @Override
    public int getPriority() {
        return 90;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        return Collections.singletonList(
                new RuleParameter<>(DynamicRuleParameterEnum.PRIVILEGE_LIST)
        );
    }

    @Override
    public List<String> getSupportedChangesetFormats() {
        // Only unmodeled changesets are declared, since this check reads only the SQL of
        // AbstractSQLChange entries.
        return AbstractLiquibaseRule.SupportedChangesetFormats.UNMODELED;
    }
}
