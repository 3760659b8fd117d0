/*
 * Wraps the standard Liquibase SQL parser so that any Throwable thrown while parsing is caught and
 * the raw SQL comes back as a single clause. Each parse overload delegates to the superclass and
 * sends failures to one shared handler. That handler shows a user-facing warning only once, using
 * a static flag shared by all instances. It also logs a detailed warning with the exception once
 * per changeset, tracked in a static set; failures with no changeset are logged every time.
 */
package com.dradedex.liquibase.ext.parser;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.logging.Logger;
import liquibase.util.StandardSqlParser;
import liquibase.util.StringClauses;

import lombok.Getter;
import lombok.Setter;

/**
 *  An SQL parser that prints a warning about the inability to remove comments from the SQL file
 *  instead of throwing an error.
 */
public class ExceptionSwallowingSqlParser extends StandardSqlParser {

    // To prevent duplicate warnings
    private static final Set<ChangeSet> changeSetsWithLoggedWarning = new HashSet<>();

    // To prevent duplicate warning messages
    private static final AtomicBoolean printedCommentRemovalWarning = new AtomicBoolean(false);

    /**
     * Defaults to -1; Lombok generates the getter and setter.
     */
    @Setter
    @Getter
    private int priority = -1;

    @Override
    public StringClauses parse(String sqlBlock) {
        try {
            return super.parse(sqlBlock);
        } catch (Throwable e) {
            // This overload has no changeset, so every failure here is logged.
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
    public StringClauses parse(String sqlBlock, boolean preserveWhitespace, boolean preserveComments,
            ChangeSet changeSet) {
        try {
            return super.parse(sqlBlock, preserveWhitespace, preserveComments, changeSet);
        } catch (Throwable e) {
            return handleException(e, sqlBlock, changeSet);
        }
    }

    /**
     * Turns a parse failure into a result so callers can go on with the SQL, comments included,
     * instead of aborting.
     */
    private StringClauses handleException(Throwable e, String sql, ChangeSet changeSet) {
        // Determine if we should log a warning about a particular changeset not being parsed
        String logMessage;

        if (changeSet != null) {
            // Repeat detection depends on ChangeSet equality, so a changeset that fails again is
            // logged only once.
            if (changeSetsWithLoggedWarning.contains(changeSet)) {
                // Already logged a warning for this changeset
                logMessage = null;
            } else {
                logMessage = "WARNING: " + "Liquibase was unable to remove comments from " + changeSet
                        + "; policy checks will be run without removing comments.";
                changeSetsWithLoggedWarning.add(changeSet);
            }
        } else {
            logMessage = "WARNING: Liquibase was unable to remove comments from a changeset; policy checks will be run without removing comments.";
        }

        // The UI message is generic because it is shown once for the first failure, whichever
        // changeset caused it.
        if (!printedCommentRemovalWarning.get()) {
            // Not logged yet
            Scope.getCurrentScope().getUI().sendMessage(
                    "WARNING: Liquibase was unable to remove comments from a changeset; policy checks will be run without removing comments.");
            printedCommentRemovalWarning.set(true);
        }

        if (logMessage != null) {
            Logger log = Scope.getCurrentScope().getLog(getClass());
            log.warning(logMessage, e);
        }

        StringClauses stringClauses = new StringClauses();
        // Appending the whole block as one clause means no comment or whitespace splitting happens
        // on this path.
        stringClauses.append(sql);

        return stringClauses;
    }
}
