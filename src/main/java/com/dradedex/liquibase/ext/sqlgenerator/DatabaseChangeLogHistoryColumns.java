package com.dradedex.liquibase.ext.sqlgenerator;

/**
 * The columns of the history table, in table order. Verbose columns can hold long text and are cut
 * when the history is selected without verbose output.
 */
public enum DatabaseChangeLogHistoryColumns {
    ID(false),
    AUTHOR(false),
    FILENAME(false),
    COMMAND(false),
    INTERNAL_COMMAND(false),
    ARGUMENTS(true),
    OUTCOME(false),
    START(false),
    END(false),
    CONTEXTS(false),
    LABELS(false),
    MD5SUM(false),
    DESCRIPTION(false),
    COMMENTS(false),
    DEPLOYMENT_ID(false),
    EXECUTEDSQL(true),
    LIQUIBASEVERSION(false),
    HOSTNAME(false),
    SYSTEMUSER(false),
    INTERFACE(false),
    EXTENSIONS(true),
    TAG(false);

    private final boolean verboseColumn;

    DatabaseChangeLogHistoryColumns(boolean verboseColumn) {
        this.verboseColumn = verboseColumn;
    }

    public String getColumnName() {
        return name();
    }

    public boolean isVerboseColumn() {
        return verboseColumn;
    }

    @Override
    public String toString() {
        return getColumnName();
    }
}
