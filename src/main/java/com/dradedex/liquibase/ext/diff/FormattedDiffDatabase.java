/*
 * Plain holder for one database's name, version parts and URL.
 */
package com.dradedex.liquibase.ext.diff;

public class FormattedDiffDatabase {
    public String name;
    public String majorVersion;
    public String minorVersion;
    public String url;
}
