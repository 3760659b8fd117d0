/*
 * Reports changesets whose changelog file ends in .sql but is not accepted by Liquibase's
 * FormattedSqlChangeLogParser. Both the forward and the rollback entry points go through
 * doEvaluate, which reads an optional list of wildcard exceptions and asks isValidSQLFile whether
 * the file passes. Changelogs that have passed are cached in alreadySeenChangelogs, so later
 * changesets from the same file skip parsing; resetRuleCaches empties that cache. Changesets with
 * no changelog, non-.sql files and files matching an exception all pass.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.cli.StringListGetter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.rules.api.Extension;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseDynamicForecastRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.parser.core.formattedsql.FormattedSqlChangeLogParser;
import liquibase.structure.DatabaseObject;

import org.apache.commons.io.FilenameUtils;

public class FormattedSqlHeaderRequired extends AbstractLiquibaseDynamicForecastRule {
    /**
     * Holds only changelogs that passed. Failing files are never added, so every changeset from a
     * failing file is parsed and reported again.
     */
    private Set<DatabaseChangeLog> alreadySeenChangelogs = new HashSet<>();

    @Override
    public String getName() {
        return "Check for Formatted SQL header";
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
        return "FormattedSqlHeaderRequired";
    }

    /**
     * A passing file returns true at once without calling returnAtEndOfRule; otherwise one failure
     * naming the file path is added and the base-class helper supplies the result.
     */
    private boolean doEvaluate(ChangeSet changeSet, DynamicRule dynamicRule, boolean isRollback) {
        DynamicRuleParameter exceptions = dynamicRule.getParameter(DynamicRuleParameterEnum.SQL_FILE_EXCEPTIONS_LIST);
        // A missing SQL_FILE_EXCEPTIONS_LIST parameter means no exceptions; otherwise its string
        // value is split by StringListGetter into individual wildcard patterns.
        List<String> exceptionList = exceptions != null ? StringListGetter.split((String)exceptions.getValue()) : new ArrayList<>();

        if (isValidSQLFile(changeSet, exceptionList)) {
            return true;
        }
        addErrorMessage(changeSet, getFilePath(changeSet), dynamicRule, isRollback);
        return returnAtEndOfRule(changeSet, dynamicRule, isRollback);
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, DynamicRule dynamicRule) {
        return doEvaluate(changeSet, dynamicRule, false);
    }

    @Override
    public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> changes, Database database, DynamicRule dynamicRule) {
        // Rollback evaluation ignores the supplied changes and database, checks the same file and
        // passes isRollback as true.
        return doEvaluate(changeSet, dynamicRule, true);
    }

    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule dynamicRule) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void resetRuleCaches() {
        this.alreadySeenChangelogs.clear();
    }

    private boolean isValidSQLFile(ChangeSet changeSet, List<String> exceptionList) {
        //we already verified this file contains the header once for a prior changeset, short-circuit
        if (alreadySeenChangelogs.contains(changeSet.getChangeLog())) {
            return true;
        }

        String filePath = getFilePath(changeSet);
        // A null path (no changelog) or a non-.sql extension passes. The extension test ignores
        // case, so 'V1.SQL' is still checked.
        if (filePath == null || !filePath.toLowerCase().endsWith(".sql")) {
            return true;
        }

        for (String exception : exceptionList) {
            if (FilenameUtils.wildcardMatch(filePath.toLowerCase(), exception.toLowerCase())) {
                Scope.getCurrentScope().getLog(FormattedSqlHeaderRequired.class).info(String.format("File '%s' matches exception '%s' and will be skipped for evaluation.", filePath, exception));
                return true;
            }
        }

        // A new parser is built for each uncached file. supports() is given the path and the
        // current scope's resource accessor, and its answer alone decides pass or fail.
        FormattedSqlChangeLogParser parser = new FormattedSqlChangeLogParser();
        boolean isFormattedSQL = parser.supports(filePath, Scope.getCurrentScope().getResourceAccessor());
        if (isFormattedSQL) {
            alreadySeenChangelogs.add(changeSet.getChangeLog());
        }
        return isFormattedSQL;
    }

    /**
     * Returns null when the changeset has no changelog, which isValidSQLFile treats as a pass.
     */
    private static String getFilePath(ChangeSet changeSet) {
        DatabaseChangeLog changeLog = changeSet.getChangeLog();
        if (changeLog == null) {
            return null;
        }
        return changeLog.getPhysicalFilePath();
    }


    private void addErrorMessage(ChangeSet changeSet, String filePath, DynamicRule dynamicRule, boolean isRollback) {
        // Uses the overload without a Change, so the failure is tied to the changeset as a whole.
        addFailureRuleIteration(changeSet, String.format("The required formatted SQL header was not found at the start of file '%s'.", filePath), dynamicRule, isRollback);
    }

    @Override
    public String getDescription() {
        return " This check triggers when a changelog does not start with the required '--liquibase formatted sql' header.";
    }

    @Override
    public int getPriority() {
        return 96;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        // The exception list is the only parameter, and doEvaluate treats it as optional.
        return Collections.singletonList(new RuleParameter<>(DynamicRuleParameterEnum.SQL_FILE_EXCEPTIONS_LIST));
    }

    @Override
    public Extension getExtension() {
        return Extension.PROVIDED;
    }
}
