/*
 * A forward changelog visitor that rewrites each visited change set's context filter from a
 * comma-separated string given to the constructor. With forceReplace, the filter is replaced by
 * that string as a whole. Otherwise the trimmed entries are added to an expression built from the
 * current contexts, and that expression is installed. An info line is logged when the result
 * differs, ignoring case, from what the change set had.
 */
package com.dradedex.liquibase.ext.visitor;

import java.util.List;
import java.util.Set;

import liquibase.ContextExpression;
import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.changelog.visitor.ChangeSetVisitor;
import liquibase.database.Database;
import liquibase.exception.LiquibaseException;
import liquibase.util.StringUtil;

public class ModifyChangeSetContextsVisitor implements ChangeSetVisitor {


    private final String setAsContexts;
    private final boolean forceReplace;


    public ModifyChangeSetContextsVisitor(String setAsContexts, boolean forceReplace) {
        this.setAsContexts = setAsContexts;
        this.forceReplace = forceReplace;
    }

    @Override
    public Direction getDirection() {
        return Direction.FORWARD;
    }

    @Override
    public void visit(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, Set<ChangeSetFilterResult> filterResults) throws LiquibaseException {
        // The merge branch adds entries to this new expression, which reaches the change set only
        // through setContextFilter on the last line.
        final ContextExpression currentValue = new ContextExpression(changeSet.getContextFilter().getContexts());

        if (forceReplace) {
            if (! currentValue.toString().equalsIgnoreCase(setAsContexts)) {
                Scope.getCurrentScope().getLog(ModifyChangeSetContextsVisitor.class).info(String.format("Change set %s contexts set to %s", changeSet, setAsContexts));
            }
            changeSet.setContextFilter(new ContextExpression(setAsContexts));
        } else {
            List<String> newContexts = StringUtil.splitAndTrim(setAsContexts, ",");
            newContexts.forEach(currentValue::add);
            // Parentheses are stripped from the merged string before it is compared, so a
            // difference in parentheses alone is not logged as a change.
            if (! prepareContexts(currentValue.toString()).equalsIgnoreCase(changeSet.getContextFilter().toString())) {
                // This message lists only the added contexts, not the merged result.
                Scope.getCurrentScope().getLog(ModifyChangeSetContextsVisitor.class).info(String.format("Change set %s contexts set to %s", changeSet.toString(), StringUtil.join(newContexts, ",")));
            }
            changeSet.setContextFilter(currentValue);
        }
    }

    // Removes parentheses from a context expression string.
    private String prepareContexts(String originalString) {
        // Null or empty input is returned as it is, which avoids calling replace on null.
        if (StringUtil.isEmpty(originalString)) {
            return originalString;
        }
        return originalString.replace("(", "").replace(")", "");
    }
}
