/*
 * Snapshots package specifications for a schema on Oracle, DB2 (except major version 9) and
 * EnterpriseDB. On Oracle, addTo replaces the inherited path with loadAllOraclePackages, which
 * first joins ALL_SOURCE lines ordered by name and line into one body per package. It then reads
 * ALL_OBJECTS to set the valid flags and to add packages with no source. Each package is marked
 * liquibaseComplete and added to the schema. Other supported databases use the inherited addTo and
 * SQL unchanged, because no SQL builders are overridden here.
 */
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

public class PackageSnapshotGenerator
        extends AbstractStoredDatabaseLogicSnapshotGenerator {

    /**
     * Passes DatabasePackage and Schema to the base generator; the Oracle path in addTo casts its
     * target to Schema.
     */
    public PackageSnapshotGenerator() {
        super(DatabasePackage.class, Schema.class);
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // A failure to read the version is ignored, so DB2 then falls through to the type check
        // below and gets the base priority.
        try {
            if (database instanceof DB2Database
                    && database.getDatabaseMajorVersion() == 9)
                return PRIORITY_NONE;
        } catch (DatabaseException e) {
            // ignore
        }

        // Only Oracle, DB2 and EnterpriseDB get a priority; all others get PRIORITY_NONE.
        if (!(database instanceof OracleDatabase || database instanceof DB2Database
                || database instanceof EnterpriseDBDatabase)) {
            return PRIORITY_NONE;
        }
        return super.getPriority(objectType, database);
    }

    @Override
    protected String getObjectType(Database database) {
        // The Oracle queries below use this same word as a literal in their SQL rather than
        // calling this method.
        return "PACKAGE";
    }

    @Override
    protected StoredDatabaseLogic<DatabasePackage> createReturnObject() {
        return new DatabasePackage();
    }

    @Override
    protected void addTo(DatabaseObject databaseObject, DatabaseSnapshot databaseSnapshot)
            throws DatabaseException {
        Database database = databaseSnapshot.getDatabase();

        // Logged on every call, on every database.
        Scope.getCurrentScope().getLog(getClass()).info("PackageSnapshotGenerator.addTo called - Database: " + database.getClass().getSimpleName() + ", Oracle: " + (database instanceof OracleDatabase));

        // Use Oracle-specific bulk loading for better performance
        if (database instanceof OracleDatabase) {
            Scope.getCurrentScope().getLog(getClass()).info("Oracle detected - applying bulk package snapshot optimization (Pro feature)");
            // Assumes a Schema is being populated; any other object fails this cast.
            Schema schema = (Schema) databaseObject;
            Map<String, DatabasePackage> packages = loadAllOraclePackages(database, schema);

            // Add all packages to schema and mark as complete
            for (DatabasePackage packageObj : packages.values()) {
                packageObj.setAttribute("liquibaseComplete", true);
                schema.addDatabaseObject(packageObj);
            }
        } else {
            // For other databases, use the default generic implementation
            super.addTo(databaseObject, databaseSnapshot);
        }
    }

    /**
     * Builds every package of the schema with two queries through one "jdbc" executor. The source
     * pass must come first, because the metadata pass checks this map to tell packages with source
     * from those without.
     */
    private Map<String, DatabasePackage> loadAllOraclePackages(Database database, Schema schema) throws DatabaseException {
        long startTime = System.currentTimeMillis();
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor(
                "jdbc", database);

        Map<String, DatabasePackage> packages = new HashMap<>();
        String schemaName = schema.getCatalogName();
        String correctedSchemaName = database.correctObjectName(schemaName, Catalog.class);

        Scope.getCurrentScope().getLog(getClass()).info("Loading Oracle packages for schema " + schemaName + " using bulk queries");

        // First, get all package source code
        String sourceQuery = "select NAME as OBJECT_NAME, TEXT as OBJECT_BODY, LINE from ALL_SOURCE " +
                           "where TYPE='PACKAGE' and OWNER=? " +
                           "order by NAME, LINE";

        // One-element arrays let the row lambda change state that Java requires to be effectively
        // final.
        String[] currentPackage = new String[1]; // Use array to allow modification in lambda
        StringBuilder[] currentBodyArray = new StringBuilder[1];
        currentBodyArray[0] = new StringBuilder();

        int[] totalSourceLines = {0};
        int[] packagesWithSource = {0};

        long sourceStartTime = System.nanoTime();
        // Relies on ORDER BY NAME, LINE: a package is flushed when the name changes. For rows
        // (P,1), (P,2), (Q,1), package P is stored with two lines when Q's first row arrives.
        executor.query(new RawParameterizedSqlStatement(sourceQuery, correctedSchemaName), (rs) -> {
            try {
                totalSourceLines[0]++;
                String packageName = rs.getString("OBJECT_NAME");
                String sourceText = rs.getString("OBJECT_BODY");

                // Progress log every 500000 rows, with elapsed time measured from startTime.
                if (totalSourceLines[0] % 500000 == 0) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    Scope.getCurrentScope().getLog(getClass()).info(String.format(
                        "Processed %d source lines for Oracle packages in schema %s (%.2f sec)",
                        totalSourceLines[0], schemaName, elapsed / 1000.0));
                }

                // Check if we're starting a new package
                if (!packageName.equals(currentPackage[0])) {
                    // Save the previous package if we have one
                    if (currentPackage[0] != null) {
                        // Stores the package whose rows have just ended.
                        DatabasePackage packageObj = new DatabasePackage();
                        packageObj.setName(currentPackage[0]);
                        packageObj.setSchema(schema);
                        // Each stored line already ends in exactly one LF. Here CRLF and CR inside
                        // the text become LF, and surrounding whitespace is trimmed before the
                        // prefix is added.
                        String rawBody = StringUtil.trimToEmpty(currentBodyArray[0].toString().replace("\r\n", "\n").replace("\r", "\n"));
                        packageObj.setBody("CREATE OR REPLACE " + rawBody); // Add CREATE OR REPLACE clause
                        packages.put(currentPackage[0], packageObj);
                        packagesWithSource[0]++;
                    }

                    // Start new package
                    currentPackage[0] = packageName;
                    // A new builder for the new name, so earlier lines don't leak into it.
                    currentBodyArray[0] = new StringBuilder();
                }

                // Append source text
                if (sourceText != null) {
                    // Remove trailing newline if present
                    currentBodyArray[0].append(sourceText.replaceFirst("\\r?\\n$", "")).append("\n");
                }
            } catch (SQLException e) {
                // Wrapping in a RuntimeException aborts the query and carries the SQLException as
                // its cause out of this method.
                throw new RuntimeException("Error processing Oracle package source row", e);
            }
        });
        long sourceEndTime = System.nanoTime();
        StringUtil.printTimingMessage(sourceStartTime, sourceEndTime, "Executing bulk source query", getClass());

        // Save the last package
        if (currentPackage[0] != null) {
            DatabasePackage packageObj = new DatabasePackage();
            packageObj.setName(currentPackage[0]);
            packageObj.setSchema(schema);
            String rawBody = StringUtil.trimToEmpty(currentBodyArray[0].toString().replace("\r\n", "\n").replace("\r", "\n"));
            packageObj.setBody("CREATE OR REPLACE " + rawBody); // Add CREATE OR REPLACE clause
            packages.put(currentPackage[0], packageObj);
            packagesWithSource[0]++;
        }

        // Now get valid status and other metadata for all packages
        String metadataQuery = "select OBJECT_NAME, STATUS from ALL_OBJECTS " +
                           "where OBJECT_TYPE='PACKAGE' and OWNER=?";

        // totalPackages counts ALL_OBJECTS rows, and the final log reports this figure as the
        // total.
        int[] totalPackages = {0};
        int[] packagesWithoutSource = {0};

        long metadataStartTime = System.nanoTime();
        // A package is valid only when STATUS equals "VALID" exactly; null gives false. Packages
        // with source but no ALL_OBJECTS row are left without a setValid call.
        executor.query(new RawParameterizedSqlStatement(metadataQuery, correctedSchemaName), (rs) -> {
            try {
                totalPackages[0]++;
                String packageName = rs.getString("OBJECT_NAME");
                String status = rs.getString("STATUS");

                DatabasePackage packageObj = packages.get(packageName);
                if (packageObj != null) {
                    packageObj.setValid("VALID".equals(status));
                } else {
                    // Package exists in ALL_OBJECTS but has no source in ALL_SOURCE
                    packageObj = new DatabasePackage();
                    packageObj.setName(packageName);
                    packageObj.setSchema(schema);
                    // No CREATE OR REPLACE prefix here: the body stays an empty string.
                    packageObj.setBody(""); // Empty body when no source is available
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

        long elapsed = System.currentTimeMillis() - startTime;
        Scope.getCurrentScope().getLog(getClass()).info(String.format(
            "Oracle bulk package load completed for schema %s: %d total packages (%d with source, %d without source), %d source lines processed in %.2f sec",
            schemaName, totalPackages[0], packagesWithSource[0], packagesWithoutSource[0], totalSourceLines[0], elapsed / 1000.0));

        // A HashMap keyed by name, so addTo adds the packages in no fixed order.
        return packages;
    }

}
