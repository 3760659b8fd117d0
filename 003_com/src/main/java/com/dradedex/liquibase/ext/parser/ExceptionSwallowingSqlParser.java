/*
 * Wraps Liquibase's standard SQL parser so that a failure in any of its three parse overloads
 * returns the whole unparsed SQL block as one clause instead of an error. All three overloads
 * share one fallback. It sends a console warning until a static flag is set, and it logs a warning
 * with the throwable once per change set, or on every failure when no change set is passed. This
 * static state is shared by every instance and is never reset.
 */
package com.dradedex.liquibase.ext.parser;

import java.util.HashSet;
import java.util.Set;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.util.StandardSqlParser;
import liquibase.util.StringClauses;

import lombok.Getter;
import lombok.Setter;

/**
 * A custom sqlParser to deal with situations where parsing the sql fails. This is necessary to remove comments so
 * that the Liquibase quality checks are run against the sql after the comments are removed.
 */
public class ExceptionSwallowingSqlParser extends StandardSqlParser {

    @Getter
    @Setter
    private int priority = -1;
    /**
     * Holds the change sets that have already had a logged warning; lookups depend on ChangeSet
     * equality and hashing.
     */
    private static final Set<ChangeSet> changeSetsWithLoggedWarning = new HashSet<>();
    private static boolean printedCommentRemovalWarning = false;

    @Override
    public StringClauses parse(String sqlBlock) {
        try {
            return super.parse(sqlBlock);
        } catch (Throwable e) {
            return handleException(e, sqlBlock, null);
        }
    }

    @Override
    public StringClauses parse(String sqlBlock, boolean preserveWhitespace, boolean preserveComments) {
        try {
            return super.parse(sqlBlock, preserveWhitespace, preserveComments);
        } catch (Throwable e) {
            return handleException(e, sqlBlock, null);
        }
    }

    @Override
    public StringClauses parse(String sqlBlock, boolean preserveWhitespace, boolean preserveComments, ChangeSet changeSet) {
        try {
            return super.parse(sqlBlock, preserveWhitespace, preserveComments, changeSet);
        } catch (Throwable e) {
            return handleException(e, sqlBlock, changeSet);
        }
    }

    private StringClauses handleException(Throwable e, String sql, ChangeSet changeSet) {
        String logMessage = null;
        // Example: when the same change set fails twice, the first call logs and records it, and
        // the second call finds it in the set and leaves logMessage null. A null change set is
        // logged every time.
        if (changeSet != null) {
            if (!(changeSetsWithLoggedWarning.contains(changeSet))) {
                logMessage = "WARNING: Liquibase was unable to remove comments from " +
                        changeSet +
                        "; quality checks will be run without removing comments.";
                changeSetsWithLoggedWarning.add(changeSet);
            }
        } else {
            logMessage = "WARNING: Liquibase was unable to remove comments from a changeset; quality checks will be run " +
                    "without removing comments.";
        }
        if (! printedCommentRemovalWarning) {
            Scope.getCurrentScope().getUI().sendMessage("WARNING: Liquibase was unable to remove comments from a " +
                    "changeset; quality checks will be run without removing comments.");
            printedCommentRemovalWarning = true;
        }
        if (logMessage != null) {
            Scope.getCurrentScope().getLog(getClass()).warning(logMessage, e);
        }
        // The block is appended without splitting, so later checks see the raw text with its
        // comments still in it.
        StringClauses stringClauses = new StringClauses();
        stringClauses.append(sql);
        return stringClauses;
    }
}
