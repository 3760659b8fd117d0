/*
 * Produces the CREATE TABLE DDL for the change-log lock table on Db2 for z/OS, optionally placed
 * in a configured database and tablespace. When both are configured, it also adds a unique index
 * on ID. generateSql runs its steps in a fixed order: a license check if any DB2z property is set,
 * then a consistency check of the properties, then DDL built under legacy quoting. The database's
 * previous quoting strategy is restored in a finally block.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.database.core.ProDb2zConfiguration;

import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.database.core.Db2zDatabase;
import liquibase.exception.CommandValidationException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.license.LicenseServiceUtils;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.statement.core.CreateDatabaseChangeLogLockTableStatement;
import liquibase.structure.core.Relation;
import liquibase.structure.core.Table;

import org.apache.commons.lang3.StringUtils;

public class ProDb2zCreateDatabaseChangeLogLockTableGenerator extends AbstractSqlGenerator<CreateDatabaseChangeLogLockTableStatement> {

    @Override
    public int getPriority() {
        // Fixed priority that does not depend on license state; supports alone limits this
        // generator to Db2z databases.
        return 6;
    }

    @Override
    public boolean supports(CreateDatabaseChangeLogLockTableStatement statement, Database database) {
        return database instanceof Db2zDatabase;
    }

    @Override
    public ValidationErrors validate(CreateDatabaseChangeLogLockTableStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();

        // Without a valid license, validate reports nothing, and license problems surface in
        // generateSql instead.
        if (database instanceof Db2zDatabase && LicenseServiceUtils.isProLicenseValid()) {
            validationErrors.addAll(ProDb2zConfiguration.validateTrackingTablesLocationConsistency());
        }

        return validationErrors;
    }

    @Override
    public Sql[] generateSql(CreateDatabaseChangeLogLockTableStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        // Validate configuration properties before proceeding
        // First check if any DB2z-specific properties are set that would require Pro license
        String dbInfo = ProDb2zConfiguration.CHANGELOG_TABLES_DATABASE.getCurrentValue();
        String tsInfo = ProDb2zConfiguration.CHANGELOG_TABLES_TABLESPACE.getCurrentValue();
        String idxName = ProDb2zConfiguration.DATABASECHANGELOGLOCK_INDEX.getCurrentValue();

        // Empty strings count as unset, so only non-empty properties trigger the license
        // requirement.
        boolean usingDb2zProperties = StringUtils.isNotEmpty(dbInfo) ||
                                    StringUtils.isNotEmpty(tsInfo) ||
                                    StringUtils.isNotEmpty(idxName);

        if (usingDb2zProperties) {
            // If using DB2z properties, validate Pro license first
            try {
                ProDb2zConfiguration.checkProLicenseForDb2zFeatures();
            } catch (CommandValidationException e) {
                String errorMessage = "Using DB2z tracking table customization properties requires a valid Liquibase Pro license. " +
                    "Get a free license key at https://ralvizo.com/trial. " +
                    "Add liquibase.licenseKey=<yourKey> into your defaults file or use --license-key=<yourKey> before your command in the CLI.";
                // The checked license exception is turned into an unchecked one carrying setup
                // guidance, because generateSql cannot declare it.
                throw new UnexpectedLiquibaseException(errorMessage);
            }
        }

        // Then validate consistency of the configuration properties
        ValidationErrors validationErrors = ProDb2zConfiguration.validateTrackingTablesLocationConsistency();
        // Only the first error message is carried into the exception text.
        if (validationErrors.hasErrors()) {
            // Throw an exception to prevent further processing with invalid configuration
            throw new RuntimeException("DB2z tracking tables configuration error: " + validationErrors.getErrorMessages().get(0));
        }

        // The current strategy is saved so the finally block can put it back even if building the
        // DDL throws.
        final ObjectQuotingStrategy objectQuotingStrategy = database.getObjectQuotingStrategy();
        database.setObjectQuotingStrategy(ObjectQuotingStrategy.LEGACY);
        try {
            String catalog = database.getLiquibaseCatalogName();
            String schema = database.getLiquibaseSchemaName();
            // The escaped, qualified name is used in CREATE TABLE; the index statement further
            // down uses the raw lock table name instead.
            String tableName = database.escapeTableName(catalog, schema, database.getDatabaseChangeLogLockTableName());

            // Get database and tablespace values
            dbInfo = ProDb2zConfiguration.validateLicenseForProperty(
                    ProDb2zConfiguration.CHANGELOG_TABLES_DATABASE.getCurrentValue(),
                    ProDb2zConfiguration.CHANGELOG_TABLES_DATABASE.getKey());

            tsInfo = ProDb2zConfiguration.validateLicenseForProperty(
                    ProDb2zConfiguration.CHANGELOG_TABLES_TABLESPACE.getCurrentValue(),
                    ProDb2zConfiguration.CHANGELOG_TABLES_TABLESPACE.getKey());

            // Construct DDL
            boolean hasDbInfo = StringUtils.isNotEmpty(dbInfo);
            boolean hasTsInfo = StringUtils.isNotEmpty(tsInfo);
            String createQuery = String.format(
                    "CREATE TABLE %s (ID INTEGER NOT NULL, LOCKED SMALLINT NOT NULL, LOCKGRANTED TIMESTAMP, LOCKEDBY VARCHAR(255), PRIMARY KEY (ID))",
                    tableName);

            // Placement clause: both values give " IN DBX.TSX", the tablespace alone gives " IN
            // TSX", the database alone gives " IN DATABASE DBX", and neither adds no clause, so the
            // default placement applies.
            if (hasDbInfo && hasTsInfo) {
                createQuery += String.format(" IN %s.%s", dbInfo, tsInfo);
            } else if (hasTsInfo) {
                createQuery += String.format(" IN %s", tsInfo);
            } else if (hasDbInfo) {
                createQuery += String.format(" IN DATABASE %s", dbInfo);
            }

            Sql createTableSql = new UnparsedSql(createQuery, getAffectedTable(database));

            // If both db and ts were provided, also create the manual unique index with PK name
            if (hasDbInfo && hasTsInfo) {
                idxName = ProDb2zConfiguration.validateLicenseForProperty(
                        ProDb2zConfiguration.DATABASECHANGELOGLOCK_INDEX.getCurrentValue(),
                        ProDb2zConfiguration.DATABASECHANGELOGLOCK_INDEX.getKey());

                if (StringUtils.isEmpty(idxName)) {
                    // Falls back to the lock table name plus _PK, for example
                    // DATABASECHANGELOGLOCK becomes DATABASECHANGELOGLOCK_PK.
                    idxName = database.getDatabaseChangeLogLockTableName() + "_PK";
                }

                idxName = database.escapeObjectName(idxName, Table.class);

                // Build a unique index on ID
                String indexQuery = String.format("CREATE UNIQUE INDEX %s ON %s%s (ID)",
                        idxName,
                        (schema == null || schema.isEmpty()) ? "" : (schema + "."),
                        database.getDatabaseChangeLogLockTableName());

                Sql createCustomPKSql = new UnparsedSql(indexQuery, getAffectedTable(database));
                // The table statement comes first so the index has a table to attach to.
                return new Sql[]{createTableSql, createCustomPKSql};
            }

            return new Sql[]{createTableSql};
        } finally {
            database.setObjectQuotingStrategy(objectQuotingStrategy);
        }
    }

    protected Relation getAffectedTable(Database database) {
        // Reports the lock table in the database's Liquibase catalog and schema as the object
        // these statements affect.
        return new Table().setName(database.getDatabaseChangeLogLockTableName()).setSchema(database.getLiquibaseCatalogName(), database.getLiquibaseSchemaName());
    }

}
