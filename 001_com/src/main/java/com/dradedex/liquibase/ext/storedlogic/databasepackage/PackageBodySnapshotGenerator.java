/*
 * Snapshots package bodies for Oracle, DB2 (except major version 9) and EnterpriseDB with Redwood
 * enabled, plugging into the shared stored-logic generator by supplying the object type, a new
 * result object and DB2-specific SQL. For Oracle, adding bodies to a schema takes a bulk path: one
 * ordered pass over ALL_SOURCE builds each body's text, then one pass over ALL_OBJECTS sets
 * validity and adds bodies that have no source rows. Each result is flagged complete and attached
 * to the schema. The source pass depends on rows arriving sorted by name and then line, because a
 * body is closed whenever the name changes.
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

public class PackageBodySnapshotGenerator extends AbstractStoredDatabaseLogicSnapshotGenerator {

    public PackageBodySnapshotGenerator() {
        // Package bodies are found as children of a Schema, and that is the only container type
        // declared here.
        super(DatabasePackageBody.class, new Class[]{Schema.class});
    }

    @Override
    public int getPriority(final Class<? extends DatabaseObject> sourceType, final Database database) {

        // Exclude DB2 V9
        try {
            // If the version lookup throws, the exception is swallowed, so that DB2 database falls
            // through to the check below and gets the normal priority.
            if (database instanceof DB2Database && database.getDatabaseMajorVersion() == 9) {
                return -1;
            }
        } catch (DatabaseException e) {
            // ignore it
        }

        if (database instanceof OracleDatabase
                || database instanceof DB2Database
                || (database instanceof EnterpriseDBDatabase && ((EnterpriseDBDatabase) database).isRedwoodEnabled())) {
            return super.getPriority(sourceType, database);
        }

        // Every other database, including EnterpriseDB without Redwood, gets -1, so this generator
        // does not handle it.
        return -1;
    }

    @Override
    protected String getObjectType(final Database database) {
        // The DB2 queries use this string as their TYPE filter, so it must match the type value
        // stored in ALL_SOURCE.
        return "PACKAGE BODY";
    }

    @Override
    protected StoredDatabaseLogic<DatabasePackageBody> createReturnObject() {
        return new DatabasePackageBody();
    }

    @Override
    protected String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) throws DatabaseException {
        if (database instanceof DB2Database) {
            // DB2 has no timestamps or status here, so CREATED and LAST_MODIFIED come back null
            // and every DB2 body is reported as 'VALID'. The schema filter uses the example's
            // catalog name, corrected to the database's case rules.
            return "select " +
                "NAME AS OBJECT_NAME, " +
                "NULL AS CREATED, " +
                "NULL AS LAST_MODIFIED, " +
                "'VALID' as STATUS, " +
                "TEXT AS OBJECT_BODY " +
                "from ALL_SOURCE " +
                "where type='" + getObjectType(database) + "' " +
                "and name='" + database.correctObjectName(example.getName(), StoredDatabaseLogic.class) + "' " +
                "and schema='" + database.correctObjectName(example.getSchema().getCatalogName(), Catalog.class) + "'";
        } else {
            // Oracle and EnterpriseDB use the parent's lookup for a single object.
            return super.getSnapshotObjectSql(example, database);
        }
    }

    @Override
    protected String getAddToSql(final Schema schema, final Database database) throws DatabaseException {
        if (database instanceof DB2Database) {
            // Returns one OBJECT_NAME per matching ALL_SOURCE row in the schema, which is named by
            // its catalog name.
            return "SELECT NAME AS OBJECT_NAME " +
                    "FROM ALL_SOURCE " +
                    "WHERE TYPE='" + getObjectType(database) + "' " +
                    "AND SCHEMA='" + database.correctObjectName(schema.getCatalogName(), Catalog.class) + "'";
        } else {
            return super.getAddToSql(schema, database);
        }
    }

    @Override
    protected void addTo(DatabaseObject databaseObject, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        Database database = databaseSnapshot.getDatabase();
        // Only Oracle takes the bulk path; DB2 and EnterpriseDB still go through the parent's
        // addTo.
        if (database instanceof OracleDatabase) {
            // Use optimized bulk loading for Oracle
            Schema schema = (Schema) databaseObject;
            // The cast relies on Schema being the only container type passed to the constructor.
            Map<String, DatabasePackageBody> packageBodies = loadAllOraclePackageBodies(database, schema);
            
            // Add all loaded package bodies to the schema
            for (DatabasePackageBody packageBody : packageBodies.values()) {
                // Marking each body as liquibaseComplete records that its body and validity are
                // already filled in by the bulk load.
                packageBody.setAttribute("liquibaseComplete", true);
                schema.addDatabaseObject(packageBody);
            }
        } else {
            // Use standard behavior for other databases
            super.addTo(databaseObject, databaseSnapshot);
        }
    }

    /**
     * Loads all Oracle package bodies in a schema using efficient bulk queries.
     * This method makes exactly 2 database queries regardless of the number of package bodies:
     * 1. One query for all source lines across all package bodies
     * 2. One query for all package body metadata
     * 
     * @param database The Oracle database
     * @param schema The schema to load package bodies from
     * @return A map of package body names to DatabasePackageBody objects
     * @throws DatabaseException if there's an error accessing the database
     */
    private Map<String, DatabasePackageBody> loadAllOraclePackageBodies(Database database, Schema schema) throws DatabaseException {
        // Wall-clock milliseconds drive the progress and summary logs. Each query is also timed
        // separately with nanoTime.
        long startTime = System.currentTimeMillis();
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        Map<String, DatabasePackageBody> packageBodies = new HashMap<>();
        
        String schemaName = schema.getCatalogName();
        // The owner comes from the schema's catalog name. It is corrected to the database's case
        // rules before being bound as the OWNER parameter of both queries.
        String correctedSchemaName = database.correctObjectName(schemaName, Catalog.class);
        
        // Query 1: Get all source code lines for all package bodies in the schema
        String sourceQuery = "select NAME as OBJECT_NAME, TEXT as OBJECT_BODY, LINE " +
                "from ALL_SOURCE " +
                "where TYPE='PACKAGE BODY' and OWNER=? " +
                "order by NAME, LINE";

        // Single-element arrays let the row lambda change state across rows, because captured
        // locals must be effectively final.
        final String[] currentPackageBody = {null};
        final StringBuilder[] currentBody = {new StringBuilder()};
        final int[] totalSourceLines = {0};
        final int[] packageBodiesWithSource = {0};

        long sourceStartTime = System.nanoTime();
        // The callback runs once per row. If rows of one package body were not contiguous, its
        // name would be flushed more than once, and each later put would overwrite the earlier
        // partial body.
        executor.query(new RawParameterizedSqlStatement(sourceQuery, correctedSchemaName), rs -> {
            try {
                totalSourceLines[0]++;
                String packageBodyName = rs.getString("OBJECT_NAME");
                String sourceText = rs.getString("OBJECT_BODY");

                // Log progress for large schemas
                if (totalSourceLines[0] % 500000 == 0) {
                    long elapsedMillis = System.currentTimeMillis() - startTime;
                    Scope.getCurrentScope().getLog(getClass()).info(String.format("Processed %d source lines for Oracle package bodies in schema %s (%.2f sec)",
                        totalSourceLines[0], schemaName, elapsedMillis / 1000.0));
                }

                // If we've moved to a new package body, save the previous one
                if (!packageBodyName.equals(currentPackageBody[0])) {
                    // The current name is null only before the first row, so there is no earlier
                    // group to flush.
                    if (currentPackageBody[0] != null) {
                        DatabasePackageBody packageBody = new DatabasePackageBody();
                        packageBody.setName(currentPackageBody[0]);
                        packageBody.setSchema(schema);
                        
                        // Build the body string from the source lines
                        String rawBody = StringUtil.trimToEmpty(
                            currentBody[0].toString()
                                .replace("\r\n", "\n")
                                .replace("\r", "\n")
                        );
                        // Line endings are normalized and the text is trimmed before the prefix is
                        // added. For example, accumulated lines "PACKAGE BODY p AS\n" and "END;\n"
                        // become "CREATE OR REPLACE PACKAGE BODY p AS\nEND;".
                        packageBody.setBody("CREATE OR REPLACE " + rawBody);
                        
                        packageBodies.put(currentPackageBody[0], packageBody);
                        packageBodiesWithSource[0]++;
                    }
                    
                    // Start new package body
                    currentPackageBody[0] = packageBodyName;
                    currentBody[0] = new StringBuilder();
                }
                
                // Add the current line to the body accumulator
                // ALL_SOURCE rows include trailing newline characters; strip it to avoid double spacing
                if (sourceText != null) {
                    // Only one trailing line break is removed before exactly one "\n" is appended,
                    // so "END;\r\n" becomes "END;\n". A row whose TEXT is null adds nothing, not
                    // even a blank line.
                    currentBody[0].append(sourceText.replaceFirst("\\r?\\n$", "")).append("\n");
                }
                
            } catch (SQLException e) {
                // The SQLException is wrapped unchecked so that it can leave the row callback.
                throw new RuntimeException("Error processing Oracle package body source row", e);
            }
        });
        long sourceEndTime = System.nanoTime();
        StringUtil.printTimingMessage(sourceStartTime, sourceEndTime, "Executing bulk source query", getClass());

        // Don't forget the last package body
        if (currentPackageBody[0] != null) {
            DatabasePackageBody packageBody = new DatabasePackageBody();
            packageBody.setName(currentPackageBody[0]);
            packageBody.setSchema(schema);

            String rawBody = StringUtil.trimToEmpty(
                currentBody[0].toString()
                    .replace("\r\n", "\n")
                    .replace("\r", "\n")
            );
            packageBody.setBody("CREATE OR REPLACE " + rawBody);

            packageBodies.put(currentPackageBody[0], packageBody);
            packageBodiesWithSource[0]++;
        }

        // Query 2: Get metadata for all package bodies (for STATUS and other attributes)
        String metadataQuery = "select OBJECT_NAME, STATUS from ALL_OBJECTS where OBJECT_TYPE='PACKAGE BODY' and OWNER=?";
        
        final int[] totalPackageBodies = {0};
        final int[] packageBodiesWithoutSource = {0};

        long metadataStartTime = System.nanoTime();
        // For names already built from source, this pass only sets validity. Names missing from
        // the map become bodies with an empty body text. A body that has source but no ALL_OBJECTS
        // row keeps whatever validity its constructor gave it.
        executor.query(new RawParameterizedSqlStatement(metadataQuery, correctedSchemaName), rs -> {
            try {
                // The total counts ALL_OBJECTS rows, not map entries, so bodies that exist only in
                // ALL_SOURCE are left out of the logged total.
                totalPackageBodies[0]++;
                String packageBodyName = rs.getString("OBJECT_NAME");
                String status = rs.getString("STATUS");
                
                DatabasePackageBody packageBody = packageBodies.get(packageBodyName);
                if (packageBody != null) {
                    // Package body has source code, update its metadata
                    packageBody.setValid("VALID".equals(status));
                } else {
                    // Package body has no source code in ALL_SOURCE, but exists in metadata
                    packageBody = new DatabasePackageBody();
                    packageBody.setName(packageBodyName);
                    packageBody.setSchema(schema);
                    packageBody.setBody(""); // Empty body for package bodies without source
                    // Any status other than exactly "VALID", including null, marks the body
                    // invalid.
                    packageBody.setValid("VALID".equals(status));
                    packageBodies.put(packageBodyName, packageBody);
                    packageBodiesWithoutSource[0]++;
                }
                
            } catch (SQLException e) {
                throw new RuntimeException("Error processing Oracle package body metadata row", e);
            }
        });
        long metadataEndTime = System.nanoTime();
        StringUtil.printTimingMessage(metadataStartTime, metadataEndTime, "Executing bulk metadata query", getClass());

        long elapsedMillis = System.currentTimeMillis() - startTime;
        // Summary log. With-source plus without-source can differ from the total when the two
        // dictionary views disagree.
        Scope.getCurrentScope().getLog(getClass()).info(String.format("Oracle bulk package body load completed for schema %s: %d total package bodies (%d with source, %d without source), %d source lines processed in %.2f sec",
            schemaName, totalPackageBodies[0], packageBodiesWithSource[0], packageBodiesWithoutSource[0], totalSourceLines[0], (elapsedMillis / 1000.0)));

        // Keys are object names, and the entries are the union of names found by the two queries.
        return packageBodies;
    }
}
