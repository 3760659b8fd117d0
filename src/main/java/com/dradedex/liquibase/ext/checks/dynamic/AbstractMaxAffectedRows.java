/*
 * Uses a DML forecast command run against a live database to predict how many rows statements with
 * a given prefix would affect, and records failures when any single statement or the running total
 * goes over a threshold. doEvaluate turns each change into SQL and skips changes with no statement
 * starting with the prefix. It stops early when there is no connection or when the changeset is
 * not among the scope's pending changesets. Failure messages come from the rule's MESSAGE template
 * with its placeholders filled in. The database field must be set before doEvaluate runs, and both
 * internalEvaluate overrides here return false without checking anything.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.command.ForecastDMLCommandStep;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseDynamicForecastRule;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changeset.ChangeSetService;
import liquibase.changeset.ChangeSetServiceFactory;
import liquibase.command.CommandResults;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.database.Database;
import liquibase.exception.CommandExecutionException;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.structure.DatabaseObject;
import liquibase.util.SqlUtil;
import liquibase.util.StringUtil;

/**
 * Base check that forecasts the number of rows affected by DML changes
 * and compares it against a threshold.
 */
public abstract class AbstractMaxAffectedRows extends AbstractLiquibaseDynamicForecastRule {

    /**
     * @return the start of the statements the check counts rows for, e.g. "delete from"
     */
    public abstract String getSupportedStatement();


    /**
     * Must be assigned before doEvaluate runs: it drives SQL generation, provides the connection
     * check and is handed to the forecast command.
     */
    protected Database database;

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
    public boolean internalEvaluate(ChangeSet changeSet, DynamicRule dynamicRule) {
        return false;
    }

    /**
     * Checks statement for affected row count
     * <p>
     * Requires a database connection to execute commands against
     *
     * @param changes     The changes from the current change set
     * @param changeSet   The change set
     * @param dynamicRule The rule
     * @param dmlPrefix   The lower case statement prefix to look for
     * @return the rule result, or {@code false} if the check could not be run
     */
    protected boolean doEvaluate(List<Change> changes, ChangeSet changeSet, DynamicRule dynamicRule, String dmlPrefix) {

        // MESSAGE must be present, because getParameter returns null otherwise and calling
        // getValue on it would throw.
        DynamicRuleParameter messageParam = dynamicRule.getParameter(DynamicRuleParameterEnum.MESSAGE);
        String messageTemplate = (String) messageParam.getValue();
        // The threshold is read by position rather than by key, so the first parameter in the list
        // must hold an Integer.
        Integer threshold = (Integer) dynamicRule.getParameters().get(0).getValue();

        // An AtomicInteger so the forEach lambda can update it; it builds up across all changes,
        // and -1 marks that a single statement already failed, which stops further summing.
        AtomicInteger total  = new AtomicInteger();

        for (Change change : changes) {
            // Convert the change into SQL
            Sql[] sqlStatements = SqlGeneratorFactory.getInstance().generateSql(change, database);
            // Comments are removed so that a leading comment cannot hide the DML prefix from the
            // check below.
            String sql = StringUtil.stripComments(SqlUtil.convertSqlArrayToString(sqlStatements));

            // A change with no statement starting with the prefix is skipped. The remaining
            // changes are still examined.
            boolean anyUpdatesFound = anyMatchingSql(changeSet, sql, dmlPrefix);
            if (!anyUpdatesFound) {
                continue;
            }

            // A missing connection records a failure and returns right away, leaving any remaining
            // changes unexamined.
            if (database.getConnection() == null) {
                String errorMessage = String.format("Unable to execute check for change set '%s'.  No database connection available.", changeSet);
                addFailureRuleIteration(changeSet, errorMessage, dynamicRule);
                return false;
            }

            // A changeset that is not pending ends the check with false and no recorded failure.
            if (!changeSetIsPending(changeSet)) {
                return false;
            }

            CommandResults results;
            try {
                // Run a forecast DML command to get the number of affected rows
                final CommandScope commandScope = new CommandScope(
                    ForecastDMLCommandStep.COMMAND_NAME);
                commandScope.addArgumentValue(ForecastDMLCommandStep.SQL_ARG, sql);
                commandScope.addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, database);
                commandScope.addArgumentValue(ForecastDMLCommandStep.DML_PREFIX_ARG, dmlPrefix);
                results = commandScope.execute();

                // Only keys starting with "rowsAffected_" are used; each holds an Integer count,
                // and the rest of the key is the statement text used in the report.
                results.getResults().forEach((k, v) -> {
                    if (k.startsWith("rowsAffected_")) {
                        int value = (Integer) v;
                        // Example with a threshold of 100: counts of 60 and 70 each pass and sum
                        // to 130, which brings the summary failure below; counts of 40 and 150
                        // fail on 150 and set -1, so no summary failure follows whichever comes
                        // first.
                        if (value > threshold) {
                            String sqlToReport = k.replace("rowsAffected_", "");
                            // Continuation lines of the SQL are indented by twenty spaces so a
                            // multi-line statement lines up in the report.
                            sqlToReport = sqlToReport.replace("\n", "\n" + "                    ");
                            addFailureRuleIteration(changeSet, getFailureMessage(messageTemplate, value, threshold, sqlToReport, changeSet), dynamicRule);
                            total.set(-1);
                            // This return only leaves the lambda for this entry; the remaining
                            // entries and changes are still processed.
                            return;
                        }
                        if (total.get() >= 0) {
                            total.addAndGet(value);
                        }
                    }
                });

            } catch (CommandExecutionException cee) {
                // A failed forecast is recorded as a failure, and the loop goes on to the next
                // change.
                String errorMessage = String.format("Error executing Forecast Update: %s", cee.getMessage());
                addFailureRuleIteration(changeSet, errorMessage, dynamicRule);
            }
        }

        int finalTotal = total.get();
        // The -1 sentinel keeps the summary failure from repeating a per-statement failure, and
        // the "multiple rows" text tells getFailureMessage to use its summary wording.
        if (finalTotal > 0 && finalTotal > threshold) {
            String sqlToReport = "multiple rows";
            addFailureRuleIteration(changeSet, getFailureMessage(messageTemplate, finalTotal, threshold, sqlToReport, changeSet), dynamicRule);
        }

        return returnAtEndOfRule(changeSet, dynamicRule, false);
    }

    private boolean changeSetIsPending(ChangeSet changeSet) {
        // Membership is decided by equals against the "pendingChangeSets" list in the current
        // Liquibase scope, and a missing list counts as not pending.
        List<ChangeSet> pendingList = Scope.getCurrentScope().get("pendingChangeSets", List.class); // All pending changesets
        if (pendingList == null) {
            return false;
        }
        return pendingList.stream().anyMatch(c -> c.equals(changeSet));
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule dynamicRule) {
        return false;
    }

    public static String getEndDelimiter(ChangeSet changeSet) {
        ChangeSetService service = ChangeSetServiceFactory.getInstance().createChangeSetService();
        return service.getEndDelimiter(changeSet);
    }

    private boolean anyMatchingSql(ChangeSet changeSet, String sql, String dmlPrefix) {
        // Splits the SQL into statements using the changeset's end delimiter; each statement is
        // lower-cased before the test, so dmlPrefix must be lower case, and "DELETE FROM t" then
        // matches "delete from".
        String[] sqlStrings = StringUtil.processMultiLineSQL(sql, true, true, getEndDelimiter(changeSet));
        return Arrays.stream(sqlStrings).anyMatch(sqlString -> sqlString.toLowerCase().trim().startsWith(dmlPrefix));
    }

    private String getFailureMessage(String messageTemplate, Integer rowsAffected, Integer threshold, String sql, ChangeSet changeSet) {

        // The row count is quoted and the threshold is not, so a template "<AFFECTED_ROWS> rows
        // exceed <THRESHOLD>" becomes "'150' rows exceed 100".
        String prefix = messageTemplate
            .replace("<AFFECTED_ROWS>", "'" + rowsAffected.toString() + "'")
            .replace("<THRESHOLD>", threshold.toString());

        // The summary branch swaps a fixed sentence about the statement and puts the changeset
        // inline; the other branch puts the statement and the changeset each on a new line, and
        // both depend on the placeholders being preceded by a quote.
        if (sql.contains("multiple rows")) {
            return prefix
                .replace("The SQL statement is '<STATEMENT>'", "There are multiple SQL statements")
                .replace("'<CHANGESET>", "'" + changeSet.toString());
        } else {
            return prefix
                .replace("'<STATEMENT>", System.lineSeparator() + "'" + sql)
                .replace("'<CHANGESET>", System.lineSeparator() + "'" + changeSet.toString());
        }
    }
}
