package com.dradedex.liquibase.ext.command.checks;

import com.dradedex.liquibase.ext.rules.api.SeverityEnum;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The sections of the 'checks run' console output, as given with --checks-output. The names are
 * the values a user types; "issues0" to "issues4" select the issues of one severity exit value.
 */
public enum ChecksOutput {
    all,
    issues,
    issues0,
    issues1,
    issues2,
    issues3,
    issues4,
    validated,
    checksrun,
    sqlparserfails,
    skippedchecks,
    nonapplicablechecks;

    public static final Set<ChecksOutput> SEVERITY_RELATED_KEYS =
            Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(issues0, issues1, issues2, issues3, issues4)));

    public boolean isSeverityRelated() {
        return SEVERITY_RELATED_KEYS.contains(this);
    }

    /**
     * The severity whose exit value is the digit of this key, or null for a key that is not
     * severity related.
     */
    public SeverityEnum getCorrespondingSeverityEnum() {
        if (!isSeverityRelated()) {
            return null;
        }
        return SeverityEnum.fromExitValue(Integer.parseInt(name().substring("issues".length())));
    }

    /**
     * True when the issues sections are part of the requested output.
     */
    public static boolean shouldDisplayIssues(Set<ChecksOutput> checksOutputs) {
        return checksOutputs.contains(all) || checksOutputs.contains(issues)
                || checksOutputs.stream().anyMatch(ChecksOutput::isSeverityRelated);
    }
}
