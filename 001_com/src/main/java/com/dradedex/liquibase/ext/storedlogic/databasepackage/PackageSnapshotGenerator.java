package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import com.dradedex.liquibase.ext.storedlogic.AbstractStoredDatabaseLogicSnapshotGenerator;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.StringUtil;

public class PackageSnapshotGenerator extends AbstractStoredDatabaseLogicSnapshotGenerator {

    public PackageSnapshotGenerator() {
        // Packages are attached to a Schema, so addTo receives a Schema for this generator.
        super(DatabasePackage.class, new Class[]{Schema.class});
    }

    @Override
    public int getPriority(final Class<? extends DatabaseObject> sourceType, final Database database) {

        // Exclude DB2 V9
        try {
            // DB2 major version 9 is excluded; a failed version lookup is ignored and DB2 falls
            // through to the normal check.
            if (database instanceof DB2Database && database.getDatabaseMajorVersion() == 9) {
                return -1;
            }
        } catch (DatabaseException e) {
            // ignore it
        }

        // EnterpriseDB qualifies only with Redwood enabled; every other database gets -1.
        if (database instanceof OracleDatabase
                || database instanceof DB2Database
                || (database instanceof EnterpriseDBDatabase && ((EnterpriseDBDatabase) database).isRedwoodEnabled())) {
            return super.getPriority(sourceType, database);
        }

        return -1;
    }

    @Override
    protected String getObjectType(final Database database) {
        return "PACKAGE";
    }

    @Override
    protected StoredDatabaseLogic<DatabasePackage> createReturnObject() {
        return new DatabasePackage();
    }

    @Override
    protected void addTo(DatabaseObject databaseObject, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        Database database = databaseSnapshot.getDatabase();
        if (database instanceof OracleDatabase) {
            // Use optimized bulk loading for Oracle
            Schema schema = (Schema) databaseObject;
            Map<String, DatabasePackage> packages = loadAllOraclePackages(database, schema);
            
            // Add all loaded packages to the schema
            for (DatabasePackage packageObj : packages.values()) {
                // Name, source and validity are already filled by the bulk queries, so each
                // package is flagged complete before being added.
                packageObj.setAttribute("liquibaseComplete", true);
                schema.addDatabaseObject(packageObj);
            }
        } else {
            // Use standard behavior for other databases
            super.addTo(databaseObject, databaseSnapshot);
        }
    }

    /**
     * Loads all Oracle packages in a schema using efficient bulk queries.
     * This method makes exactly 2 database queries regardless of the number of packages:
     * 1. One query for all source lines across all packages
     * 2. One query for all package metadata
     * 
     * @param database The Oracle database
     * @param schema The schema to load packages from
     * @return A map of package names to DatabasePackage objects
     * @throws DatabaseException if there's an error accessing the database
     */
    private Map<String, DatabasePackage> loadAllOraclePackages(Database database, Schema schema) throws DatabaseException {
        long startTime = System.currentTimeMillis();
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        Map<String, DatabasePackage> packages = new HashMap<>();
        
        String schemaName = schema.getCatalogName();
        String correctedSchemaName = database.correctObjectName(schemaName, Catalog.class);
        
        // Query 1: Get all source code lines for all packages in the schema
        String sourceQuery = "select NAME as OBJECT_NAME, TEXT as OBJECT_BODY, LINE " +
                "from ALL_SOURCE " +
                "where TYPE='PACKAGE' and OWNER=? " +
                "order by NAME, LINE";

        // Single-element arrays let the row callback update this state, since a lambda can only
        // capture effectively final locals.
        final String[] currentPackage = {null};
        final StringBuilder[] currentBody = {new StringBuilder()};
        final int[] totalSourceLines = {0};
        final int[] packagesWithSource = {0};

        long sourceStartTime = System.nanoTime();
        // Relies on ORDER BY NAME, LINE: each package's rows must be contiguous and in line order,
        // or a repeated name would overwrite its earlier entry.
        executor.query(new RawParameterizedSqlStatement(sourceQuery, correctedSchemaName), rs -> {
            try {
                totalSourceLines[0]++;
                String packageName = rs.getString("OBJECT_NAME");
                String sourceText = rs.getString("OBJECT_BODY");

                // Log progress for large schemas
                if (totalSourceLines[0] % 500000 == 0) {
                    // Logs once every 500,000 rows.
                    long elapsedMillis = System.currentTimeMillis() - startTime;
                    Scope.getCurrentScope().getLog(getClass()).info(String.format("Processed %d source lines for Oracle packages in schema %s (%.2f sec)",
                        totalSourceLines[0], schemaName, elapsedMillis / 1000.0));
                }

                // If we've moved to a new package, save the previous one
                if (!packageName.equals(currentPackage[0])) {
                    // A change of name closes the package collected so far; the first row has
                    // nothing to close.
                    if (currentPackage[0] != null) {
                        DatabasePackage packageObj = new DatabasePackage();
                        packageObj.setName(currentPackage[0]);
                        packageObj.setSchema(schema);
                        
                        // Build the body string from the source lines
                        String rawBody = StringUtil.trimToEmpty(
                            currentBody[0].toString()
                                .replace("\r\n", "\n")
                                .replace("\r", "\n")
                        );
                        // CRLF is replaced before a lone CR so "\r\n" becomes one "\n", not two.
                        // Lines "PACKAGE p IS" and "END;" give "CREATE OR REPLACE PACKAGE p
                        // IS\nEND;".
                        packageObj.setBody("CREATE OR REPLACE " + rawBody);
                        
                        packages.put(currentPackage[0], packageObj);
                        packagesWithSource[0]++;
                    }
                    
                    // Start new package
                    currentPackage[0] = packageName;
                    currentBody[0] = new StringBuilder();
                }
                
                // Add the current line to the body accumulator
                // ALL_SOURCE rows include trailing newline characters; strip it to avoid double spacing
                if (sourceText != null) {
                    // At most one trailing line break is removed and one "\n" added. Null TEXT
                    // rows add nothing but still count.
                    currentBody[0].append(sourceText.replaceFirst("\\r?\\n$", "")).append("\n");
                }
                
            } catch (SQLException e) {
                // The callback cannot throw the checked SQLException, so it is rethrown unchecked,
                // which ends the query.
                throw new RuntimeException("Error processing Oracle package source row", e);
            }
        });
        long sourceEndTime = System.nanoTime();
        StringUtil.printTimingMessage(sourceStartTime, sourceEndTime, "Executing bulk source query", getClass());

        // Don't forget the last package
        if (currentPackage[0] != null) {
            // The final package has no later name change to close it, so it is closed here.
            DatabasePackage packageObj = new DatabasePackage();
            packageObj.setName(currentPackage[0]);
            packageObj.setSchema(schema);

            String rawBody = StringUtil.trimToEmpty(
                currentBody[0].toString()
                    .replace("\r\n", "\n")
                    .replace("\r", "\n")
            );
            packageObj.setBody("CREATE OR REPLACE " + rawBody);

            packages.put(currentPackage[0], packageObj);
            packagesWithSource[0]++;
        }

        // Query 2: Get metadata for all packages (for STATUS and other attributes)
        String metadataQuery = "select OBJECT_NAME, STATUS from ALL_OBJECTS where OBJECT_TYPE='PACKAGE' and OWNER=?";
        
        final int[] totalPackages = {0};
        final int[] packagesWithoutSource = {0}; // Track packages that exist but have no source (exist only in metadata)

        long metadataStartTime = System.nanoTime();
        // Packages with no ALL_SOURCE rows get an empty body. Only STATUS exactly "VALID" is
        // valid; packages found only in ALL_SOURCE never get setValid.
        executor.query(new RawParameterizedSqlStatement(metadataQuery, correctedSchemaName), rs -> {
            try {
                totalPackages[0]++;
                String packageName = rs.getString("OBJECT_NAME");
                String status = rs.getString("STATUS");
                
                DatabasePackage packageObj = packages.get(packageName);
                if (packageObj != null) {
                    // Package has source code, update its metadata
                    packageObj.setValid("VALID".equals(status));
                } else {
                    // Package has no source code in ALL_SOURCE, but exists in metadata
                    packageObj = new DatabasePackage();
                    packageObj.setName(packageName);
                    packageObj.setSchema(schema);
                    packageObj.setBody(""); // Empty body for packages without source
                    packageObj.setValid("VALID".equals(status));
                    packages.put(packageName, packageObj);
                    packagesWithoutSource[0]++;
                }
                
            } catch (SQLException e) {
                throw new RuntimeException("Error processing Oracle package metadata row", e);
            }
        });
        long metadataEndTime = System.nanoTime();
        StringUtil.printTimingMessage(metadataStartTime, metadataEndTime, "Executing bulk metadata query", getClass());

        long elapsedMillis = System.currentTimeMillis() - startTime;
        // The total counts ALL_OBJECTS rows only, so source-only packages are missing from it.
        Scope.getCurrentScope().getLog(getClass()).info(String.format("Oracle bulk package load completed for schema %s: %d total packages (%d with source, %d without source), %d source lines processed in %.2f sec",
            schemaName, totalPackages[0], packagesWithSource[0], packagesWithoutSource[0], totalSourceLines[0], (elapsedMillis / 1000.0)));
        
        // A HashMap, so packages are added to the schema in no particular order.
        return packages;
    }
}
