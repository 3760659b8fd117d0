/*
 * Builds the one SELECT query that reads every changelog history column from the table named by
 * configuration, qualified with Liquibase's catalog and schema. When the statement's verbose flag
 * is exactly false, columns flagged as verbose are cut with the database's substring function and
 * aliased back to their own names. A null or true flag returns them whole. Legacy quoting is
 * forced while names are escaped.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.statement.SelectFromDatabaseChangeLogHistoryStatement;

import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.database.TempObjectQuotingStrategy;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.util.StringUtil;

public class SelectFromDatabaseChangeLogHistoryGenerator extends AbstractSqlGenerator<SelectFromDatabaseChangeLogHistoryStatement> {
    /**
     * Verbose columns are fetched with this plus one as the length, so 501 characters when not
     * verbose.
     */
    public static final int MAX_NON_VERBOSE_COLUMN_LENGTH = 500;

    @Override
    public ValidationErrors validate(SelectFromDatabaseChangeLogHistoryStatement statement, Database database, SqlGeneratorChain<SelectFromDatabaseChangeLogHistoryStatement> sqlGeneratorChain) {
        // No checks are made; every statement passes.
        return new ValidationErrors();
    }

    @Override
    public Sql[] generateSql(SelectFromDatabaseChangeLogHistoryStatement statement, Database database, SqlGeneratorChain<SelectFromDatabaseChangeLogHistoryStatement> sqlGeneratorChain) {

        // Try-with-resources closes the returned object on exit, including when an exception is
        // thrown.
        try (final TempObjectQuotingStrategy ignored
                     = database.temporarilySetObjectQuotingStrategy(ObjectQuotingStrategy.LEGACY)) {
            // Columns are joined with ", " in the order the enum's values() returns them, each run
            // through the formatter below.
            return new Sql[] {new UnparsedSql("SELECT " + StringUtil.join(DatabaseChangeLogHistoryColumns.values(), ", ",
                    obj -> {
                        final Boolean verbose = statement.getVerbose();
                        final String escapedColumnName = database.escapeColumnName(null, null, null, obj.toString());
                        // Boolean.FALSE.equals is null-safe, so a null verbose flag keeps the full
                        // column.
                        if (Boolean.FALSE.equals(verbose) && ((DatabaseChangeLogHistoryColumns) obj).isVerboseColumn()) {
                            int verboseColumnLength = MAX_NON_VERBOSE_COLUMN_LENGTH + 1;
                            // On Oracle, column X becomes SUBSTR(X, 1, 501) AS X, with X escaped;
                            // the start position is 1-based.
                            return getSubstringFunction(database) + "(" + escapedColumnName + ", 1, " + verboseColumnLength + ") AS " + escapedColumnName;
                        } else {
                            return escapedColumnName;
                        }
                    })
                    + " FROM " + database.escapeTableName(database.getLiquibaseCatalogName(), database.getLiquibaseSchemaName(), DatabaseChangelogHistoryConfiguration.getTableName(database)))};
        }
    }

    private String getSubstringFunction(Database database) {
        String substringFunction = "SUBSTRING";
        // Only Oracle databases get SUBSTR; every other database gets SUBSTRING.
        if (database instanceof OracleDatabase) {
            substringFunction = "SUBSTR";
        }
        return substringFunction;
    }
}
