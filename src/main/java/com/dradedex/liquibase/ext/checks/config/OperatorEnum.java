/*
 * Compares a search string with a value under one of four operators. Case is either kept or folded
 * first, and a regular expression must match the whole value.
 */
package com.dradedex.liquibase.ext.checks.config;

import java.util.regex.Pattern;

/**
 * How a search string is compared with a value.
 */
public enum OperatorEnum {
    STARTS_WITH("starts with"),
    ENDS_WITH("ends with"),
    CONTAINS("contains"),
    REGEXP("matches the regular expression");

    public final String displayName;

    OperatorEnum(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return true when value matches searchString under this operator
     */
    public boolean matches(String searchString, String value, boolean caseSensitive) {
        // A null on either side gives false instead of an exception.
        if (searchString == null || value == null) {
            return false;
        }
        if (this == REGEXP) {
            // REGEXP uses matches(), so the pattern must cover the whole value. For example, "a"
            // fails on "ab" while "a.*" succeeds.
            int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE;
            // The pattern is compiled on every call, and an invalid pattern throws
            // PatternSyntaxException.
            return Pattern.compile(searchString, flags).matcher(value).matches();
        }
        // Both sides are lowercased in the default locale before the plain-text comparisons.
        String search = caseSensitive ? searchString : searchString.toLowerCase();
        String compared = caseSensitive ? value : value.toLowerCase();
        switch (this) {
            case STARTS_WITH:
                return compared.startsWith(search);
            case ENDS_WITH:
                return compared.endsWith(search);
            // Only CONTAINS reaches this branch, because REGEXP has already returned.
            default:
                return compared.contains(search);
        }
    }
}
