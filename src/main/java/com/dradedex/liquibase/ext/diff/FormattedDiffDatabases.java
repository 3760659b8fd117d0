/*
 * Pairs the reference and target database descriptions of a diff.
 */
package com.dradedex.liquibase.ext.diff;

public class FormattedDiffDatabases {
    public FormattedDiffDatabase reference;
    public FormattedDiffDatabase target;
}
