/*
 * Flags tables with more columns than the MAX_COLUMNS threshold, both in changelogs and in tables
 * read from a database. For changesets, doEvaluate counts the columns of modeled CreateTableChange
 * entries directly. It parses raw SQL changes with JSqlParserCache and counts the column
 * definitions of each CREATE TABLE statement; a parse failure is logged and recorded as a
 * SQL_PARSING failure. For database objects, only Table instances are counted, and a failure names
 * the table. Overloads of doTableColumnCountCheck and addErrorMessage cover the three input shapes
 * and the two failure targets, and results come from returnAtEndOfRule.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.JSqlParserCache;
import com.dradedex.liquibase.ext.checks.SqlParseException;
import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.command.checks.ChecksRunCommandStep;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseDynamicForecastRule;
import com.dradedex.liquibase.ext.rules.core.RuleIteration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.change.core.CreateTableChange;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Table;

public class TableColumnCountWarning extends AbstractLiquibaseDynamicForecastRule {

    @Override
    public String getName() {
        return "Check Table Column Count";
    }

    @Override
    public List<ScopeEnum> getScope() {
        // Both scopes are declared because both the changeset and the database-object overloads
        // are implemented here.
        return Arrays.asList(ScopeEnum.CHANGELOG, ScopeEnum.DATABASE);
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
        return "TableColumnLimit";
    }

    private boolean doEvaluate(List<Change> changes, ChangeSet changeSet, DynamicRule dr, boolean isRollback) {
        for (Change change : changes) {

            // The threshold is taken by position from the first rule parameter, which relies on
            // MAX_COLUMNS being the only parameter declared in getParameters; it is re-read for
            // every change.
            Integer threshold =
                    (Integer) ((DynamicRuleParameter) dr.getParameters().get(0)).getValue();

            // CreateTableChange
            if (change instanceof CreateTableChange) {

                // Get command object to check directly
                if (doTableColumnCountCheck((CreateTableChange) change, threshold)) {
                    // One failure per oversized table; the changeset message does not name the
                    // table.
                    addErrorMessage(changeSet, threshold, dr, isRollback);
                }

            } else if (change instanceof AbstractSQLChange) {

                // Get sql from generic change object
                try {
                    // The parsed result can hold several statements, and each CREATE TABLE among
                    // them is checked on its own, so one SQL change can add several failures.
                    Statements statements = JSqlParserCache.parseSql(getSql((AbstractSQLChange) change), true);
                    for (Statement statement : statements.getStatements()) {
                        if (statement instanceof CreateTable) {
                            if (doTableColumnCountCheck((CreateTable) statement, threshold)) {
                                addErrorMessage(changeSet, threshold, dr, isRollback);
                            }
                        }
                    }
                } catch (SqlParseException e) {
                    // The log level comes from the current Scope under the command argument's name
                    // and defaults to FINE when unset.
                    Level level = (Scope.getCurrentScope().get(ChecksRunCommandStep.SQL_PARSE_EXCEPTION_LOG_AT_LEVEL_ARG.getName(), Level.FINE));
                    Scope.getCurrentScope().getLog(getClass()).log(level, "Failed to parse SQL", e);
                    // The parse error is recorded as a failure instead of being thrown, so the
                    // remaining changes are still evaluated.
                    addFailureRuleIteration(changeSet, "Some or all of the SQL could not be parsed by this check. Please review the changeset or SQL directly to make sure it is valid.",
                            RuleIteration.FailureReason.SQL_PARSING, dr, isRollback);
                }
            }
        }
        return returnAtEndOfRule(changeSet, dr, isRollback);
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, DynamicRule dr) {
        return doEvaluate(changeSet.getChanges(), changeSet, dr, false);
    }

    @Override
    public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> changes, Database database, DynamicRule dr) {
        return doEvaluate(changes, changeSet, dr, true);
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule dynamicRule) {

        // The threshold is read by position here as well, so it depends on the same parameter
        // order as the changeset path.
        Integer threshold =
                (Integer) ((DynamicRuleParameter) dynamicRule.getParameters().get(0)).getValue();
        // Objects that are not tables pass without a failure.
        if (databaseObject instanceof Table) {
            if (doTableColumnCountCheck((Table) databaseObject, threshold)) {
                // Unlike the changeset message, this one names the table through getName.
                addErrorMessage(databaseObject, threshold, dynamicRule);
            }
        }

        return returnAtEndOfRule(databaseObject, dynamicRule);
    }

    private void addErrorMessage(ChangeSet changeSet, Integer threshold, DynamicRule dr, boolean isRollback) {
        String plurality = determinePlurality(threshold);
        // With threshold 1 this reads "Table must not have more than 1 column."; with 50 it reads
        // "...50 columns.".
        addFailureRuleIteration(changeSet, String.format("Table must not have more than %d %s.", threshold, plurality), dr, isRollback);
    }

    private void addErrorMessage(DatabaseObject databaseObject, Integer threshold, DynamicRule dr) {
        String plurality = determinePlurality(threshold);
        addFailureRuleIteration(databaseObject, String.format("Table %s must not have more than %d %s.", databaseObject.getName(), threshold, plurality), dr);
    }

    private String determinePlurality(Integer threshold) {
        String plurality;
        // The Integer is unboxed for this comparison, so it compares values; only 1 is singular,
        // and 0 also gets "columns".
        if (threshold == 1) {
            plurality = "column";
        } else {
            plurality = "columns";
        }
        return plurality;
    }

    private boolean doTableColumnCountCheck(CreateTableChange change, int threshold) {
        // The comparison is strict: with threshold 10, a table with exactly 10 columns passes and
        // one with 11 fails.
        return change.getColumns().size() > threshold;
    }

    private boolean doTableColumnCountCheck(Table table, int threshold) {
        return table.getColumns().size() > threshold;
    }

    private boolean doTableColumnCountCheck(CreateTable change, int threshold) {
        // For parsed SQL, only the entries in the column-definition list are counted.
        return change.getColumnDefinitions().size() > threshold;
    }

    @Override
    public String getDescription() {
        return "Ensures that no table has more than a threshold number of columns.";
    }

    @Override
    public int getPriority() {
        return 70;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        return Collections.singletonList(
                new RuleParameter<>(DynamicRuleParameterEnum.MAX_COLUMNS)
        );
    }
}
