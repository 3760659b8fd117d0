/*
 * Counts triggered checks per severity flag and in total, and sums two counts. Both static methods
 * return new objects and leave their arguments unchanged.
 */
package com.dradedex.liquibase.ext.reports.checks;

import java.util.Set;

import lombok.Data;

/**
 * How many triggered checks there are of each severity, and in all.
 */
@Data
public class TriggeredCheckCount {
    private int info;
    private int minor;
    private int major;
    private int critical;
    private int blocker;
    private int total;

    public static TriggeredCheckCount buildTriggeredCheckCount(Set<TriggeredCheck> triggeredChecks) {
        TriggeredCheckCount count = new TriggeredCheckCount();
        for (TriggeredCheck triggeredCheck : triggeredChecks) {
            // Boolean.TRUE.equals counts a null flag as false, and a check with several flags set
            // adds to each of them.
            count.info += Boolean.TRUE.equals(triggeredCheck.getInfo()) ? 1 : 0;
            count.minor += Boolean.TRUE.equals(triggeredCheck.getMinor()) ? 1 : 0;
            count.major += Boolean.TRUE.equals(triggeredCheck.getMajor()) ? 1 : 0;
            count.critical += Boolean.TRUE.equals(triggeredCheck.getCritical()) ? 1 : 0;
            count.blocker += Boolean.TRUE.equals(triggeredCheck.getBlocker()) ? 1 : 0;
        }
        // total is the set size, not the sum of the flags, so a check with no flag still counts:
        // three checks with one major gives major 1, total 3.
        count.total = triggeredChecks.size();
        return count;
    }

    /**
     * Field-by-field sum used to raise running totals.
     */
    public static TriggeredCheckCount add(TriggeredCheckCount a, TriggeredCheckCount b) {
        TriggeredCheckCount sum = new TriggeredCheckCount();
        sum.info = a.info + b.info;
        sum.minor = a.minor + b.minor;
        sum.major = a.major + b.major;
        sum.critical = a.critical + b.critical;
        sum.blocker = a.blocker + b.blocker;
        sum.total = a.total + b.total;
        return sum;
    }
}
