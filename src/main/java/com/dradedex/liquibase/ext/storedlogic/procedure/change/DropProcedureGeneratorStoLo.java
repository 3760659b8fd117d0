/*
 * Generates SQL Server procedure-drop SQL by keeping the parent DropProcedureGenerator's SQL and
 * adding multi-catalog handling. At priority 6 it claims every DropProcedureStatement on SQL
 * Server. It requires a catalog name only when Config reports multi-catalog mode. When Config
 * accepts the catalog, it passes the parent's statements through surroundWithCatalogSets.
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
import liquibase.sqlgenerator.core.AbstractStoLoSqlGenerator;
import liquibase.sqlgenerator.core.DropProcedureGenerator;
import liquibase.statement.core.DropProcedureStatement;

public class DropProcedureGeneratorStoLo extends DropProcedureGenerator {

    @Override
    public int getPriority() {
        return 6;
    }

    @Override
    public boolean supports(DropProcedureStatement dropProcedureStatement, Database database) {
        return database instanceof MSSQLDatabase;
    }

    @Override
    public ValidationErrors validate(DropProcedureStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        // Parent validation is not called, so outside multi-catalog mode the result is always
        // empty.
        ValidationErrors validationErrors = new ValidationErrors();
        Config config = Config.getInstance();
        if (config.isMultiCatalog()) {
            validationErrors.checkRequiredField("catalogName", statement.getCatalogName());
        }
        return validationErrors;
    }

    @Override
    public liquibase.sql.Sql[] generateSql(DropProcedureStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        Sql[] sqls = super.generateSql(statement, database, sqlGeneratorChain);

        Config config = Config.getInstance();
        // This uses isValidMultiCatalog with the database and catalog, a different check from the
        // isMultiCatalog used in validate. The list copy lets the parent's fixed-size array grow.
        if (config.isValidMultiCatalog(database, statement.getCatalogName())) {
            List<Sql> list = new ArrayList<>(Arrays.asList(sqls));
            AbstractStoLoSqlGenerator.surroundWithCatalogSets(list, statement.getCatalogName(), database);
            sqls = list.toArray(new Sql[0]);
        }
        return sqls;
    }
}
