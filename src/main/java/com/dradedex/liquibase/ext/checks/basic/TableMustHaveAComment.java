/*
 * Flags tables that are created or found without a table comment, both in changelog changesets and
 * in a database snapshot. For changesets, doEvaluate walks each change. Raw SQL changes have their
 * comments stripped, are split on their end delimiter and are parsed with JSqlParser, and each
 * CREATE TABLE is checked for a "comment" table option. Modeled createTable changes are checked
 * for non-empty remarks instead. For database objects, each Table is checked for remarks. Both
 * paths record failures or non-applicable results through the inherited iteration methods and end
 * with returnAtEndOfRule.
 */
package com.dradedex.liquibase.ext.checks.basic;

import com.dradedex.liquibase.ext.checks.JSqlParserCache;
import com.dradedex.liquibase.ext.checks.SqlParseException;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.BasicRule;
import com.dradedex.liquibase.ext.command.checks.ChecksRunCommandStep;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseBasicForecastRule;
import com.dradedex.liquibase.ext.rules.core.RuleIteration;
import com.dradedex.liquibase.ext.util.DatabaseObjectUtils;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.change.core.CreateTableChange;
import liquibase.changelog.ChangeSet;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Table;
import liquibase.util.CollectionUtil;
import liquibase.util.StringUtil;

public class TableMustHaveAComment extends AbstractLiquibaseBasicForecastRule {


    @Override
    public List<ScopeEnum> getScope() {
        // Declaring both scopes means both the changeset overloads and the DatabaseObject overload
        // below are meant to do real work.
        return Arrays.asList(ScopeEnum.CHANGELOG, ScopeEnum.DATABASE);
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
     * The rollback path passes isRollback as true, so every failure it records and the final
     * returnAtEndOfRule call are marked as rollback results.
     */
    @Override
    public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> changes, BasicRule basicRule) {
        // Rollback evaluation checks the supplied rollback changes.
        return this.doEvaluate(changeSet, changes, basicRule, true);
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, BasicRule basicRule) {
        // Forward evaluation reads the changes from the changeset itself, while the rollback path
        // receives its changes from the caller.
        return this.doEvaluate(changeSet, changeSet.getChanges(), basicRule, false);
    }

    /**
     * A single changeset can record several failures, one for each created table that lacks a
     * comment. The boolean result is decided by the inherited returnAtEndOfRule, not by this
     * method.
     */
    private boolean doEvaluate(ChangeSet changeSet, List<Change> changes, BasicRule basicRule, boolean isRollback) {
        // This becomes true on any CREATE TABLE statement or createTable change, even one that has
        // a comment, so a changeset holding only other kinds of change is reported as not
        // applicable rather than passing.
        boolean applicable = false;
        for (Change change : changes) {
            if (change instanceof AbstractSQLChange) {
                try {
                    // Comments are removed before splitting, so commented-out SQL is neither split
                    // nor parsed. The change's own end delimiter decides where statements break.
                    String[] splitSqls = StringUtil.splitSQL(StringUtil.stripComments(this.getSql((AbstractSQLChange) change), changeSet), ((AbstractSQLChange) change).getEndDelimiter(), changeSet);
                    for (String splitSql : splitSqls) {
                        // One split piece can still yield several statements, so each parsed
                        // statement is examined in turn.
                        Statements statements = JSqlParserCache.parseSql(splitSql, true);
                        for (Statement statement : statements) {
                            if (statement instanceof CreateTable) {
                                applicable = true;
                                String tableName = ((CreateTable) statement).getTable().getName();
                                // A null options list becomes an empty one, so a CREATE TABLE with
                                // no options at all counts as having no comment.
                                List<String> tableOptionsStrings =
                                        CollectionUtil.createIfNull(((CreateTable) statement).getTableOptionsStrings());
                                boolean foundComment = false;
                                for (String tableOptionsString : tableOptionsStrings) {
                                    // Each option string is trimmed and compared, ignoring case,
                                    // with the bare word "comment". The first match ends the scan.
                                    if (StringUtil.trimToEmpty(tableOptionsString).equalsIgnoreCase("comment")) {
                                        foundComment = true;
                                        break;
                                    }
                                }
                                // The failure names the table without its schema, unlike the
                                // database path, which uses the fully qualified name.
                                if (!foundComment) {
                                    this.addFailureRuleIteration(changeSet,
                                            buildErrorMessage(tableName),
                                            basicRule, isRollback);
                                }
                            }
                        }
                    }
                } catch (SqlParseException e) {
                    // The log level is read from the current Scope under the command argument's
                    // name and defaults to FINE. The parse failure is then recorded with reason
                    // SQL_PARSING, so SQL that cannot be parsed does not pass silently. Because
                    // the catch wraps the whole change, one parse error skips the rest of that
                    // change but not the later changes.
                    Level level = (Level) Scope.getCurrentScope().get(ChecksRunCommandStep.SQL_PARSE_EXCEPTION_LOG_AT_LEVEL_ARG.getName(),
                            Level.FINE);
                    Scope.getCurrentScope().getLog(getClass()).log(level, "Failed to parse SQL", e);
                    this.addFailureRuleIteration(changeSet,
                            "Some or all of the SQL could not be parsed by this check. Please review the changeset or SQL directly to make sure it is valid.",
                            RuleIteration.FailureReason.SQL_PARSING,
                            basicRule, isRollback);
                }
            } else if (change instanceof CreateTableChange) {
                applicable = true;
                String remarks = ((CreateTableChange) change).getRemarks();
                String tableName = ((CreateTableChange) change).getTableName();
                // StringUtil.isEmpty treats both null and "" as missing remarks.
                if (StringUtil.isEmpty(remarks)) {
                    this.addFailureRuleIteration(changeSet, buildErrorMessage(tableName), basicRule, isRollback);
                }
            }
        }
        if (!applicable) {
            // The changeset is identified by its toString form in the not-applicable message.
            String msg = String.format("Changeset '%s' not applicable for rule '%s'", changeSet.toString(), basicRule.getShortName());
            this.addNonApplicableRuleIteration(changeSet, msg, RuleIteration.FailureReason.OBJECT_TYPE_NOT_APPLICABLE, basicRule);
        }
        return returnAtEndOfRule(changeSet, basicRule, isRollback);
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, BasicRule basicRule) {
        if (databaseObject instanceof Table) {

            // A snapshot Table with null or empty remarks fails, and it is reported by its fully
            // qualified name.
            if (StringUtil.isEmpty(((Table) databaseObject).getRemarks())) {
                this.addFailureRuleIteration(databaseObject,
                        buildErrorMessage(DatabaseObjectUtils.buildFullyQualifiedName(databaseObject)), basicRule);
            }
        } else {
            // Any other object type, such as a column or an index, is recorded as not applicable
            // rather than as a failure.
            String msg = String.format("Object '%s' not applicable for rule '%s'", databaseObject.getName(), basicRule.getShortName());
            this.addNonApplicableRuleIteration(databaseObject,
                    msg, RuleIteration.FailureReason.OBJECT_TYPE_NOT_APPLICABLE, basicRule);
        }
        return returnAtEndOfRule(databaseObject, basicRule);
    }

    /**
     * The changelog path and the database path share this one message, so changing it changes both
     * reports.
     */
    private String buildErrorMessage(String tableName) {
        return String.format("Table '%s' found without comment. Liquibase recommends tables have a comment to prevent " +
                "siloed knowledge and to ensure table's purpose is easily understood by others. (Note: This is not a " +
                "check for a Liquibase changelog comment.)", tableName);
    }

    @Override
    public String getDescription() {
        return "With database-scope, this check flags any table which does not have a comment. With changelog-scope, " +
                "this check triggers on changesets with a CREATE table changetype that does not also add a comment for" +
                " the table in that same changeset. (Note: This is not a check for a Liquibase changelog comment.)";
    }

    @Override
    public String getShortName() {
        return "TableCommentCheck";
    }

    @Override
    public int getPriority() {
        return 500;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        return null;
    }

    @Override
    public boolean isEnabledByDefault() {
        // This rule stays off unless it is enabled explicitly.
        return false;
    }

}
