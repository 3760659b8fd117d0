/*
 * Generates SQL Server procedure-creation SQL by delegating to the stock CreateProcedureGenerator.
 * When Config accepts the statement's catalog for multi-catalog use, it passes the delegate's
 * statements through surroundWithCatalogSets. Validation goes straight to the same delegate.
 */
package com.dradedex.liquibase.ext.storedlogic.procedure.change;

import com.dradedex.liquibase.ext.storedlogic.config.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.sqlgenerator.core.AbstractStoLoSqlGenerator;
import liquibase.sqlgenerator.core.CreateProcedureGenerator;
import liquibase.statement.core.CreateProcedureStatement;

public class CreateProcedureGeneratorStoLo extends AbstractSqlGenerator<CreateProcedureStatement> {

    /**
     * This delegate does the actual validation and SQL generation; this class only adds the
     * catalog step around its output.
     */
    private CreateProcedureGenerator procedureGenerator = new CreateProcedureGenerator();

    @Override
    public int getPriority() {
        return 6;
    }

    @Override
    public boolean supports(CreateProcedureStatement statement, Database database) {
        // The exact-class check leaves subclasses of CreateProcedureStatement to other generators.
        // Only SQL Server databases are supported.
        if ((statement instanceof CreateProcedureStatement) && (statement.getClass().equals
                (CreateProcedureStatement.class))) {
            if (database instanceof MSSQLDatabase) {
                return true;
            }
        }

        return false;
    }

    @Override
    public ValidationErrors validate(CreateProcedureStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        return procedureGenerator.validate(statement, database, sqlGeneratorChain);
    }

    @Override
    public Sql[] generateSql(CreateProcedureStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        Sql[] sqls = procedureGenerator.generateSql(statement, database, sqlGeneratorChain);

        Config config = Config.getInstance();
        if (config.isValidMultiCatalog(database, statement.getCatalogName())) {
            // The array is copied into an ArrayList because Arrays.asList is fixed-size and
            // surroundWithCatalogSets changes the list in place. The grown list is then turned
            // back into an array.
            List<Sql> list = new ArrayList<>(Arrays.asList(sqls));
            AbstractStoLoSqlGenerator.surroundWithCatalogSets(list, statement.getCatalogName(), database);
            sqls = list.toArray(new Sql[0]);
        }
        return sqls;
    }
}
