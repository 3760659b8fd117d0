/*
 * A forward changelog visitor that sets each visited change set's labels from a comma-separated
 * string given to the constructor. With forceReplace, the labels become exactly that string.
 * Otherwise each trimmed entry is added to a Labels built from the current set. Changes are logged
 * when the string forms differ, ignoring case.
 */
package com.dradedex.liquibase.ext.visitor;

import java.util.List;
import java.util.Set;

import liquibase.Labels;
import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.changelog.visitor.ChangeSetVisitor;
import liquibase.database.Database;
import liquibase.exception.LiquibaseException;
import liquibase.util.StringUtil;

public class ModifyChangeSetLabelsVisitor implements ChangeSetVisitor {

    private final String setAsLabels;
    private final boolean forceReplace;


    public ModifyChangeSetLabelsVisitor(String setAsLabels, boolean forceReplace) {
        this.setAsLabels = setAsLabels;
        this.forceReplace = forceReplace;
    }

    @Override
    public Direction getDirection() {
        return Direction.FORWARD;
    }

    @Override
    public void visit(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, Set<ChangeSetFilterResult> filterResults) throws LiquibaseException {
        // The merge starts from a Labels built from the current set and is applied with setLabels.
        Set<String> currentValueSet = changeSet.getLabels().getLabels();
        final Labels currentValue = new Labels(currentValueSet);

        if (forceReplace) {
            if (! currentValue.toString().equalsIgnoreCase(setAsLabels)) {
                Scope.getCurrentScope().getLog(ModifyChangeSetLabelsVisitor.class).info(String.format("Change set %s labels set to %s", changeSet, setAsLabels));
            }
            changeSet.setLabels(new Labels(setAsLabels));
        } else {
            List<String> newLabels = StringUtil.splitAndTrim(setAsLabels, ",");
            newLabels.forEach(currentValue::add);
            // Unlike the contexts visitor, this comparison strips no parentheses, and the log
            // shows the merged labels.
            if (! currentValue.toString().equalsIgnoreCase(changeSet.getLabels().toString())) {
                Scope.getCurrentScope().getLog(ModifyChangeSetLabelsVisitor.class).info(String.format("Change set %s labels set to %s", changeSet, currentValue));
            }
            changeSet.setLabels(currentValue);
        }
    }
}
