/*
 * Reports table comments that match a user-supplied pattern. It checks remarks on
 * CreateTableChange and SetTableRemarksChange entries in changesets, and remarks on Table objects
 * read from a database. Each evaluation reads the SEARCH_STRING, MESSAGE and OPERATOR parameters
 * and tests the remarks with the operator's matches method. The failure text is built by putting
 * the search string and an identifier into the message; a review suffix is added only when the
 * message is the default template. Forward and rollback changeset evaluation share doEvaluate, and
 * Table evaluation uses the table's fully qualified name as the identifier.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.OperatorEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseDynamicForecastRule;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;
import com.dradedex.liquibase.ext.util.DatabaseObjectUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import liquibase.change.Change;
import liquibase.change.core.CreateTableChange;
import liquibase.change.core.SetTableRemarksChange;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Table;

public class TableCommentPatternCheck extends AbstractLiquibaseDynamicForecastRule {
    /**
     * The template holds two placeholders: the SEARCH_STRING constant's string form in angle
     * brackets, and <IDENTIFIER>. It is also the MESSAGE parameter's default, which is how the
     * evaluations detect that the default message is in use.
     */
    private static final String MESSAGE_TEMPLATE = "A match for regular expression <" + DynamicRuleParameterEnum.SEARCH_STRING + "> was detected in <IDENTIFIER>.";
    private final static String DATABASE_FAILURE_SUFFIX = " Please review the indicated table for the table comment content.";
    private final static String CHANGESET_FAILURE_SUFFIX = " Please review the indicated changeset for the table comment content.";

    @Override
    public List<ScopeEnum> getScope() { return Arrays.asList(ScopeEnum.CHANGELOG, ScopeEnum.DATABASE); }

    @Override
    public List<String> getTags() {
        return Collections.emptyList();
    }

    @Override
    public String getMinLiquibaseVersion() {return null;}

    @Override
    public String getMaxLiquibaseVersion() { return null; }

    @Override
    public String getName() { return "Table Comment Pattern Check"; }

    /**
     * replace is literal and replaces every occurrence. A custom message without placeholders
     * comes back unchanged, and no suffix is added because appendDefaultSuffix is false for custom
     * messages.
     */
    private String getFailureMessage(String messageTemplate, String searchString, ChangeSet changeSet, boolean appendDefaultSuffix) {
        // The brackets are replaced along with the placeholder name: search "secret" in changeset
        // "42" gives "A match for regular expression secret was detected in 42." followed by the
        // changeset suffix.
        return messageTemplate.replace("<" + DynamicRuleParameterEnum.SEARCH_STRING + ">", searchString)
                .replace("<IDENTIFIER>", changeSet.getId())
                .concat(appendDefaultSuffix ? CHANGESET_FAILURE_SUFFIX : "");
    }

    private String getFailureMessage(String messageTemplate, String searchString, Table table, boolean appendDefaultSuffix) {
        return messageTemplate.replace("<" + DynamicRuleParameterEnum.SEARCH_STRING + ">", searchString)
                .replace("<IDENTIFIER>", DatabaseObjectUtils.buildFullyQualifiedName(table))
                .concat(appendDefaultSuffix ? DATABASE_FAILURE_SUFFIX : "");
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, DynamicRule dynamicRule) {
        return doEvaluate(changeSet.getChanges(), changeSet, dynamicRule, false);
    }

    private boolean doEvaluate(List<Change> changes, ChangeSet changeSet, DynamicRule dynamicRule, boolean isRollback) {
        // All three parameters are read again on every call, so they reflect the rule's current
        // configuration.
        String searchString = (String) dynamicRule.getParameterValue(DynamicRuleParameterEnum.SEARCH_STRING);
        String message = (String) dynamicRule.getParameterValue(DynamicRuleParameterEnum.MESSAGE);
        OperatorEnum operator = dynamicRule.getEnumParameterValue(DynamicRuleParameterEnum.OPERATOR, OperatorEnum.class);

        // The comparison ignores case, so a custom message that differs from the template only in
        // letter case still gets the suffix; the message must be non-null here.
        boolean isDefaultMessage = message.equalsIgnoreCase(MESSAGE_TEMPLATE);

        for (Change change : changes) {
            // Create-table remarks and later remark changes are tested alike, so a comment is
            // checked whichever way it is set.
            if (change instanceof CreateTableChange) {
                String comments = ((CreateTableChange) change).getRemarks();

                if (commentMatchesPattern(operator, searchString, comments)) {
                    // Each matching change adds its own failure, all identified by the changeset
                    // id.
                    addFailureRuleIteration(changeSet, getFailureMessage(message, searchString, changeSet, isDefaultMessage), dynamicRule, isRollback);
                }
            } else if (change instanceof SetTableRemarksChange) {
                String comments = ((SetTableRemarksChange) change).getRemarks();

                if (commentMatchesPattern(operator, searchString, comments)) {
                    addFailureRuleIteration(changeSet, getFailureMessage(message, searchString, changeSet, isDefaultMessage), dynamicRule, isRollback);
                }
            }
        }
        // returnAtEndOfRule turns the failures added above into the result for this changeset.
        return returnAtEndOfRule(changeSet, dynamicRule, isRollback);
    }

    @Override
    public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> changes, Database database, DynamicRule dr) {
        return doEvaluate(changes, changeSet, dr, true);
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule dynamicRule) {
        String searchString = (String) dynamicRule.getParameterValue(DynamicRuleParameterEnum.SEARCH_STRING);
        String message = (String) dynamicRule.getParameterValue(DynamicRuleParameterEnum.MESSAGE);
        OperatorEnum operator = dynamicRule.getEnumParameterValue(DynamicRuleParameterEnum.OPERATOR, OperatorEnum.class);

        boolean isDefaultMessage = message.equalsIgnoreCase(MESSAGE_TEMPLATE);

        // Objects that are not tables pass without a failure.
        if (databaseObject instanceof Table) {
            String comments = ((Table) databaseObject).getRemarks();
            if (commentMatchesPattern(operator, searchString, comments)) {
                // The table's fully qualified name replaces <IDENTIFIER>, and the database suffix
                // is used instead of the changeset one.
                addFailureRuleIteration(databaseObject, getFailureMessage(message, searchString, (Table) databaseObject, isDefaultMessage), dynamicRule);
            }
        }

        return returnAtEndOfRule(databaseObject, dynamicRule);
    }

    private boolean commentMatchesPattern(OperatorEnum operator, String searchString, String comments) {
        // All three call sites go through here, so the operator's third argument is false for
        // every comparison in this check.
        return operator.matches(searchString, comments, false);
    }

    @Override
    public String getDescription() {
        return "This check triggers when specific user-supplied patterns are found in Table Comments.";
    }

    @Override
    public String getShortName() { return "TableCommentPatternCheck"; }

    @Override
    public int getPriority() {
        return 510;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        // OPERATOR defaults to CONTAINS, SEARCH_STRING has no default, and MESSAGE defaults to the
        // template that the default-message check compares against.
        return Arrays.asList(
                new RuleParameter<>(DynamicRuleParameterEnum.OPERATOR, null, null, OperatorEnum.CONTAINS, false) ,
                new RuleParameter<>(DynamicRuleParameterEnum.SEARCH_STRING, null, null, null, false),
                new RuleParameter<>(DynamicRuleParameterEnum.MESSAGE, null, null, MESSAGE_TEMPLATE, false)
        );
    }

    @Override
    public List<String> getSupportedChangesetFormats() {
        // Only modeled changesets are declared, since comments are read from modeled change
        // objects and not from SQL.
        return AbstractLiquibaseRule.SupportedChangesetFormats.MODELED;
    }
}
