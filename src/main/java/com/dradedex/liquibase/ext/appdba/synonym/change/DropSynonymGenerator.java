/*
 * Renders a DropSynonymStatement as a DROP statement for Oracle, the DB2 family and SQL Server.
 * SQL Server always names the synonym by schema and name without a catalog, while the others
 * qualify only private synonyms. Oracle and DB2 add PUBLIC for non-private synonyms, and DB2 uses
 * ALIAS where the others use SYNONYM. On SQL Server a Liquibase helper may surround the statement
 * with catalog switches when the extension's multi-catalog setting accepts the catalog.
 */
package com.dradedex.liquibase.ext.appdba.synonym.change;

import com.dradedex.liquibase.ext.appdba.config.AppDBAConfiguration;
import com.dradedex.liquibase.ext.appdba.synonym.Synonym;

import java.util.ArrayList;
import java.util.List;

import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.exception.Warnings;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.sqlgenerator.core.AbstractStoLoSqlGenerator;

public class DropSynonymGenerator extends AbstractSqlGenerator<DropSynonymStatement> {


    @Override
    public boolean supports(DropSynonymStatement statement, Database database) {
        return (database instanceof OracleDatabase || database instanceof AbstractDb2Database || database instanceof MSSQLDatabase) && super.supports(statement, database);
    }

    @Override
    public ValidationErrors validate(DropSynonymStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("synonymName", statement.getSynonymName());

        // Unlike the create validator, SQL Server is exempt here; example: isPrivate null with
        // schema "APP" is an error on Oracle but passes on SQL Server.
        if ((statement.isPrivate() == null || !statement.isPrivate()) && !(database instanceof MSSQLDatabase) && (statement.getSynonymCatalogName() != null || statement.getSynonymSchemaName() != null)) {
            validationErrors.addError("Cannot specify schema name for non-private synonyms");
        }

        if (database instanceof DB2Database)
            validationErrors.checkRequiredField("objectType", statement.getObjectType());

        return validationErrors;
    }

    @Override
    public Warnings warn(DropSynonymStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        Warnings warn = super.warn(statement, database, sqlGeneratorChain);

        // Fires only for an explicit false. A null or true isPrivate produces no warning.
        if (database instanceof MSSQLDatabase && statement.isPrivate() != null && !statement.isPrivate()) {
            warn.addWarning("MSSQL does not support public synonyms. Dropping private synonym " + statement.getSynonymName());
        }

        return warn;
    }

    @Override
    public Sql[] generateSql(DropSynonymStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        String fullSynonymName;
        // SQL Server is tested first and passes a null catalog, so the name is schema-qualified
        // whatever isPrivate is; the catalog is handled by the wrapping below.
        if (database instanceof MSSQLDatabase)
            fullSynonymName = database.escapeObjectName(null, statement.getSynonymSchemaName(), statement.getSynonymName(), Synonym.class);
        else if (statement.isPrivate() != null && statement.isPrivate())
            fullSynonymName = database.escapeObjectName(statement.getSynonymCatalogName(), statement.getSynonymSchemaName(), statement.getSynonymName(), Synonym.class);
        else
            fullSynonymName = database.escapeObjectName(statement.getSynonymName(), Synonym.class);

        StringBuilder sql = new StringBuilder("DROP ");
        // SQL Server never gets PUBLIC, whatever isPrivate holds.
        if ((database instanceof OracleDatabase ||
                (database instanceof AbstractDb2Database))
                && (statement.isPrivate() == null || !statement.isPrivate()))
            sql.append("PUBLIC ");
        // AbstractDb2Database covers both DB2 and z/OS here, unlike the create generator, which
        // dispatches on the two classes separately.
        if (database instanceof AbstractDb2Database)
            sql.append("ALIAS ");
        else
            sql.append("SYNONYM ");
        sql.append(fullSynonymName);
        // A list, so the catalog helper can add statements around the DROP.
        List<Sql> generatedSql = new ArrayList<>();
        generatedSql.add(new UnparsedSql(sql.toString()));

        AppDBAConfiguration config = LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class);
        // Catalog switching applies only on SQL Server and only when the configuration accepts the
        // synonym catalog.
        if (database instanceof MSSQLDatabase && config.isValidMultiCatalog(database, statement.getSynonymCatalogName())) {
            AbstractStoLoSqlGenerator.surroundWithCatalogSets(generatedSql, statement.getSynonymCatalogName(), database);
        }

        // Returns every generated statement in list order.
        Sql[] finalGeneratedSql = new Sql[generatedSql.size()];
        return generatedSql.toArray(finalGeneratedSql);
    }
}
