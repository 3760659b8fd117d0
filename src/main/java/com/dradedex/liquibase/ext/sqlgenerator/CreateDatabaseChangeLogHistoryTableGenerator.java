/*
 * Builds the history table's CREATE TABLE by turning the columns enum into a core
 * CreateTableStatement. It then hands that statement to the SQL generator factory, so each
 * database's own table generator writes the SQL.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.statement.CreateDatabaseChangeLogHistoryTableStatement;

import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.database.TempObjectQuotingStrategy;
import liquibase.datatype.DataTypeFactory;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.statement.NotNullConstraint;
import liquibase.statement.core.CreateTableStatement;

/**
 * Creates the history table in Liquibase's catalog and schema, one column per
 * DatabaseChangeLogHistoryColumns value, under LEGACY quoting like the insert and the select.
 */
public class CreateDatabaseChangeLogHistoryTableGenerator extends AbstractSqlGenerator<CreateDatabaseChangeLogHistoryTableStatement> {

    /**
     * Returns no errors, so this generator accepts every statement on every database.
     */
    @Override
    public ValidationErrors validate(CreateDatabaseChangeLogHistoryTableStatement statement, Database database, SqlGeneratorChain<CreateDatabaseChangeLogHistoryTableStatement> sqlGeneratorChain) {
        return new ValidationErrors();
    }

    @Override
    public Sql[] generateSql(CreateDatabaseChangeLogHistoryTableStatement statement, Database database, SqlGeneratorChain<CreateDatabaseChangeLogHistoryTableStatement> sqlGeneratorChain) {
        CreateTableStatement createTableStatement = new CreateTableStatement(database.getLiquibaseCatalogName(), database.getLiquibaseSchemaName(),
                DatabaseChangelogHistoryConfiguration.getTableName(database));
        // The columns are added in enum declaration order, so reordering the enum reorders the
        // table.
        for (DatabaseChangeLogHistoryColumns column : DatabaseChangeLogHistoryColumns.values()) {
            switch (column) {
                // These three columns are the only NOT NULL ones, and each is VARCHAR(255).
                case ID:
                case AUTHOR:
                case FILENAME:
                    createTableStatement.addColumn(column.getColumnName(), DataTypeFactory.getInstance().fromDescription("VARCHAR(255)", database), new NotNullConstraint());
                    break;
                // Every other column is nullable and takes its type from getTypeDescription.
                // DataTypeFactory maps that description to the type used by the target database.
                default:
                    createTableStatement.addColumn(column.getColumnName(), DataTypeFactory.getInstance().fromDescription(getTypeDescription(column), database));
            }
        }
        // Closing the try-with-resources restores the previous quoting strategy, even when
        // generation throws.
        try (final TempObjectQuotingStrategy ignored = database.temporarilySetObjectQuotingStrategy(ObjectQuotingStrategy.LEGACY)) {
            return SqlGeneratorFactory.getInstance().generateSql(createTableStatement, database);
        }
    }

    private String getTypeDescription(DatabaseChangeLogHistoryColumns column) {
        // The verbose check runs before the switch, so ARGUMENTS, EXECUTEDSQL and EXTENSIONS
        // become CLOB whatever the switch says.
        if (column.isVerboseColumn()) {
            return "CLOB";
        }
        switch (column) {
            case START:
            case END:
                return "DATETIME";
            case MD5SUM:
                return "VARCHAR(35)";
            case DEPLOYMENT_ID:
                return "VARCHAR(10)";
            case LIQUIBASEVERSION:
                return "VARCHAR(20)";
            // Covers every remaining column. For example TAG gets VARCHAR(255), while MD5SUM gets
            // VARCHAR(35).
            default:
                return "VARCHAR(255)";
        }
    }
}
