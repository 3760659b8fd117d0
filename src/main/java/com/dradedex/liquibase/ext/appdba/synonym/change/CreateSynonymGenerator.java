/*
 * Renders a CreateSynonymStatement as SQL for Oracle, the DB2 family and SQL Server, after
 * validating the required fields and warning about SQL Server limits. generateSql picks one
 * per-dialect builder by database class, and each builder qualifies the synonym name with catalog
 * and schema only when isPrivate is true. Oracle and DB2 emit CREATE [OR REPLACE] [PUBLIC] SYNONYM
 * or ALIAS, while SQL Server may wrap the CREATE in USE statements when the extension's
 * multi-catalog setting accepts the synonym catalog. A null isPrivate counts as not private in
 * every check.
 */
package com.dradedex.liquibase.ext.appdba.synonym.change;

import com.dradedex.liquibase.ext.appdba.config.AppDBAConfiguration;
import com.dradedex.liquibase.ext.appdba.synonym.Synonym;

import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.exception.Warnings;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;

public class CreateSynonymGenerator extends AbstractSqlGenerator<CreateSynonymStatement> {


    @Override
    public boolean supports(CreateSynonymStatement statement, Database database) {
        // The superclass check must also pass, so both conditions apply.
        return (database instanceof OracleDatabase || database instanceof AbstractDb2Database || database instanceof MSSQLDatabase) && super.supports(statement, database);
    }

    @Override
    public ValidationErrors validate(CreateSynonymStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("objectName", statement.getObjectName());
        validationErrors.checkRequiredField("synonymName", statement.getSynonymName());

        // Checked for DB2Database only; the z/OS builder emits no object type, so it is not
        // required there.
        if (database instanceof DB2Database)
            validationErrors.checkRequiredField("objectType", statement.getObjectType());

        // Example: isPrivate null with synonymSchemaName "APP" adds this error, since non-private
        // synonyms are created unqualified; the rule applies on SQL Server too.
        if ((statement.isPrivate() == null || !statement.isPrivate()) && (statement.getSynonymCatalogName() != null || statement.getSynonymSchemaName() != null)) {
            validationErrors.addError("Cannot specify schema name for non-private synonyms");
        }

        return validationErrors;
    }

    @Override
    public Warnings warn(CreateSynonymStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        Warnings warn = super.warn(statement, database, sqlGeneratorChain);

        // Only an explicit true warns; null skips the check.
        if (database instanceof MSSQLDatabase && statement.getReplaceIfExists() != null && statement.getReplaceIfExists()) {
            warn.addWarning("Microsoft SQL Server does not support replacing synonyms. " +
                    "To replace a synonym in SQL Server, precede the createSynonym refactoring with a dropSynonym refactoring in your change set.");
        }
        // Only an explicit false warns; the SQL Server builder never writes PUBLIC, so the synonym
        // is created without it either way.
        if (database instanceof MSSQLDatabase && statement.isPrivate() != null && !statement.isPrivate()) {
            warn.addWarning("MSSQL does not support public synonyms. Creating " + statement.getSynonymName() + " as private");
        }

        return warn;
    }

    @Override
    public Sql[] generateSql(CreateSynonymStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {

        String sql;
        // Any database not matched by one of these four classes throws
        // UnexpectedLiquibaseException.
        if (database instanceof OracleDatabase)
            sql = generateSqlForOracle(statement, database);
        else if (database instanceof DB2Database)
            sql = generateSqlForDB2(statement, database);
        else if (database instanceof Db2zDatabase)
            sql = generateSqlForDB2Zos(statement, database);
        else if (database instanceof MSSQLDatabase)
            sql = generateSqlForMSSQL(statement, database);
        else throw new UnexpectedLiquibaseException("Unexpected database type: " + database.getShortName());

        // Always a single unparsed entry; on SQL Server its text may hold USE statements separated
        // by semicolons and newlines.
        return new Sql[]{ new UnparsedSql(sql)};
    }

    protected String generateSqlForOracle(CreateSynonymStatement statement, Database database){



        String fullSynonymName;
        // Example: a private synonym with schema "APP" and name "S1" gets a name qualified by APP,
        // while a public one is escaped as the bare name S1.
        if (statement.isPrivate() != null && statement.isPrivate())
            fullSynonymName = database.escapeObjectName(statement.getSynonymCatalogName(), statement.getSynonymSchemaName(), statement.getSynonymName(), Synonym.class);
        else
            fullSynonymName = database.escapeObjectName(statement.getSynonymName(), Synonym.class);

        StringBuilder sql = new StringBuilder("CREATE ");
        if(statement.getReplaceIfExists() != null && statement.getReplaceIfExists()){
            sql.append("OR REPLACE ");
        }
        // PUBLIC whenever the synonym is not explicitly private.
        if (statement.isPrivate() == null || !statement.isPrivate())
            sql.append("PUBLIC ");
        // The target is always escaped with its own catalog and schema as a generic
        // DatabaseObject.
        sql.append("SYNONYM ").append(fullSynonymName).append(" FOR ")
                .append(database.escapeObjectName(statement.getObjectCatalogName(), statement.getObjectSchemaName(), statement.getObjectName(), DatabaseObject.class));


        return sql.toString();
    }

    protected String generateSqlForMSSQL(CreateSynonymStatement statement, Database database){
        String fullSynonymName;
        if (statement.isPrivate() != null && statement.isPrivate())
            fullSynonymName = database.escapeObjectName(statement.getSynonymCatalogName(), statement.getSynonymSchemaName(), statement.getSynonymName(), Synonym.class);
        else
            fullSynonymName = database.escapeObjectName(statement.getSynonymName(), Synonym.class);

        StringBuilder sql = new StringBuilder();
        // The same configuration check runs before and after the CREATE, so the USE switch and the
        // switch back are emitted together or not at all.
        AppDBAConfiguration config = LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class);
        if (config.isValidMultiCatalog(database, statement.getSynonymCatalogName())) {
            // The catalog goes inside brackets as given, without escapeObjectName.
            sql.append("USE [" + statement.getSynonymCatalogName() + "];\n");
        }
        sql.append("CREATE SYNONYM ");
        // Despite its name, this variable holds the escaped target object, first with schema and
        // name only.
        String synonymName =  database.escapeObjectName(null, statement.getObjectSchemaName(), statement.getObjectName(), DatabaseObject.class);

        // When a target catalog is given it is escaped separately and prefixed; example: catalog
        // "Sales", schema "dbo", name "T" gives escaped Sales, a dot, then escaped dbo.T.
        synonymName = (statement.getObjectCatalogName() != null) ? database.escapeObjectName(statement.getObjectCatalogName(), Catalog.class) + "." + synonymName : synonymName ;
        sql.append(fullSynonymName).append(" FOR ").append(synonymName);

        if (config.isValidMultiCatalog(database, statement.getSynonymCatalogName())) {
            // Switches back to the database's default catalog after the synonym is created.
            sql.append(";\nUSE [" + database.getDefaultCatalogName() + "]");
        }


        return sql.toString();
    }

    protected String generateSqlForDB2(CreateSynonymStatement statement, Database database){



        String fullSynonymName;
        if (statement.isPrivate() != null && statement.isPrivate())
            fullSynonymName = database.escapeObjectName(statement.getSynonymCatalogName(), statement.getSynonymSchemaName(), statement.getSynonymName(), Synonym.class);
        else
            fullSynonymName = database.escapeObjectName(statement.getSynonymName(), Synonym.class);

        StringBuilder sql = new StringBuilder("CREATE ");
        if(statement.getReplaceIfExists() != null && statement.getReplaceIfExists()){
            sql.append("OR REPLACE ");
        }
        if (statement.isPrivate() == null || !statement.isPrivate())
            sql.append("PUBLIC ");

        // The object type is upper-cased between FOR and the target, so "table" yields "FOR TABLE"
        // followed by the escaped object name.
        sql.append("ALIAS ").append(fullSynonymName).append(" FOR ")
                //we've validated that this is not null
                .append(statement.getObjectType().toUpperCase())
                .append(" ")
                .append(database.escapeObjectName(statement.getObjectCatalogName(), statement.getObjectSchemaName(), statement.getObjectName(), DatabaseObject.class));


        return sql.toString();
    }

    /**
     * Builds the same statement as the DB2 builder but without an object type keyword before the
     * target.
     */
    private String generateSqlForDB2Zos(CreateSynonymStatement statement, Database database) {

        String fullSynonymName;
        if (statement.isPrivate() != null && statement.isPrivate())
            fullSynonymName = database.escapeObjectName(statement.getSynonymCatalogName(), statement.getSynonymSchemaName(), statement.getSynonymName(), Synonym.class);
        else
            fullSynonymName = database.escapeObjectName(statement.getSynonymName(), Synonym.class);

        StringBuilder sql = new StringBuilder("CREATE ");
        if(statement.getReplaceIfExists() != null && statement.getReplaceIfExists()){
            sql.append("OR REPLACE ");
        }
        if (statement.isPrivate() == null || !statement.isPrivate())
            sql.append("PUBLIC ");

        sql.append("ALIAS ").append(fullSynonymName).append(" FOR ")
                .append(database.escapeObjectName(statement.getObjectCatalogName(), statement.getObjectSchemaName(), statement.getObjectName(), DatabaseObject.class));

        return sql.toString();
    }
}
