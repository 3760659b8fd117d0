/*
 * Snapshots Oracle-style package bodies for a schema, and gives a priority only on Oracle,
 * EnterpriseDB and DB2 other than major version 9. On Oracle, addTo skips the inherited per-object
 * path and calls loadAllOraclePackageBodies, which runs two schema-wide queries. The first
 * stitches ALL_SOURCE rows, ordered by name and line, into one body per name. The second reads
 * ALL_OBJECTS to set each body's valid flag and to add bodies that had no source lines. On DB2 the
 * inherited flow runs with the DB2 SQL built in getSnapshotObjectSql and getAddToSql, and other
 * supported databases use the inherited SQL.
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

public class PackageBodySnapshotGenerator
        extends AbstractStoredDatabaseLogicSnapshotGenerator {

    /**
     * Hands DatabasePackageBody and Schema to the base generator; addTo relies on Schema, since it
     * casts the object it receives to Schema on Oracle.
     */
    public PackageBodySnapshotGenerator() {
        super(DatabasePackageBody.class, Schema.class);
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // The DB2 version check runs first. A DatabaseException while reading the version is
        // swallowed and falls through to the type check, so a DB2 database of unknown version
        // still gets the base priority.
        try {
            if (database instanceof DB2Database
                    && database.getDatabaseMajorVersion() == 9)
                return PRIORITY_NONE;
        } catch (DatabaseException e) {
            // ignore
        }
        // Every database that is not Oracle, DB2 or EnterpriseDB is excluded here.
        if (!(database instanceof OracleDatabase || database instanceof DB2Database
                || database instanceof EnterpriseDBDatabase)) {
            return PRIORITY_NONE;
        }
        return super.getPriority(objectType, database);
    }

    @Override
    protected String getObjectType(Database database) {
        // Used as the TYPE filter in both DB2 queries; the Oracle bulk queries write the same
        // literal directly into their SQL instead of calling this.
        return "PACKAGE BODY";
    }

    @Override
    protected StoredDatabaseLogic<DatabasePackageBody> createReturnObject() {
        return new DatabasePackageBody();
    }

    @Override
    protected String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database)
            throws DatabaseException {
        if (database instanceof DB2Database) {
            // Aliases the DB2 columns to the same names the Oracle queries use. CREATED and
            // LAST_MODIFIED come back NULL and STATUS is always 'VALID'. The schema filter uses
            // the schema's catalog name after correctObjectName.
            return "select NAME AS OBJECT_NAME, NULL AS CREATED, NULL AS LAST_MODIFIED, 'VALID' as STATUS, TEXT AS OBJECT_BODY from ALL_SOURCE where type='"
                    + getObjectType(database) + "' and name='"
                    + database.correctObjectName(example.getName(), StoredDatabaseLogic.class)
                    + "' and schema='"
                    + database.correctObjectName(example.getSchema().getCatalogName(), Catalog.class)
                    + "'";

        } else {
            return super
                    .getSnapshotObjectSql(example, database);
        }
    }

    @Override
    protected String getAddToSql(Schema schema, Database database) throws DatabaseException {
        if (database instanceof DB2Database) {
            // Lists only the body names in the schema; this feeds the inherited addTo, which runs
            // on DB2 but not on Oracle.
            return "SELECT NAME AS OBJECT_NAME FROM ALL_SOURCE WHERE TYPE='" + getObjectType(database)
                                + "' AND SCHEMA='"
                                + database.correctObjectName(schema.getCatalogName(), Catalog.class)
                                + "'";

        } else {
            return super.getAddToSql(schema, database);
        }
    }

    @Override
    protected void addTo(DatabaseObject databaseObject, DatabaseSnapshot databaseSnapshot)
            throws DatabaseException {
        Database database = databaseSnapshot.getDatabase();

        // Logged at info level on every call, whatever the database.
        Scope.getCurrentScope().getLog(getClass()).info("PackageBodySnapshotGenerator.addTo called - Database: " + database.getClass().getSimpleName() + ", Oracle: " + (database instanceof OracleDatabase));

        // Use Oracle-specific bulk loading for better performance
        if (database instanceof OracleDatabase) {
            Scope.getCurrentScope().getLog(getClass()).info("Oracle detected - applying bulk package body snapshot optimization (Pro feature)");
            // Assumes the object being populated is a Schema; any other type would fail this cast.
            Schema schema = (Schema) databaseObject;
            Map<String, DatabasePackageBody> packageBodies = loadAllOraclePackageBodies(database, schema);

            // Add all package bodies to schema and mark as complete
            for (DatabasePackageBody packageBody : packageBodies.values()) {
                // Sets liquibaseComplete on each body before it is added to the schema.
                packageBody.setAttribute("liquibaseComplete", true);
                schema.addDatabaseObject(packageBody);
            }
        } else {
            // For other databases, use the default generic implementation
            super.addTo(databaseObject, databaseSnapshot);
        }
    }

    /**
     * Returns a map keyed by body name. The source query must run before the metadata query,
     * because the metadata step looks up each name in this map to decide whether to update an
     * entry or create a new empty one.
     */
    private Map<String, DatabasePackageBody> loadAllOraclePackageBodies(Database database, Schema schema) throws DatabaseException {
        long startTime = System.currentTimeMillis();
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor(
                "jdbc", database);

        Map<String, DatabasePackageBody> packageBodies = new HashMap<>();
        String schemaName = schema.getCatalogName();
        // The corrected schema name is bound as the OWNER parameter of both queries.
        String correctedSchemaName = database.correctObjectName(schemaName, Catalog.class);

        Scope.getCurrentScope().getLog(getClass()).info("Loading Oracle package bodies for schema " + schemaName + " using bulk queries");

        // First, get all package body source code
        String sourceQuery = "select NAME as OBJECT_NAME, TEXT as OBJECT_BODY, LINE from ALL_SOURCE " +
                           "where TYPE='PACKAGE BODY' and OWNER=? " +
                           "order by NAME, LINE";

        // Holders are one-element arrays because locals captured by the row lambdas must be
        // effectively final, yet their contents change row by row.
        String[] currentPackageBody = new String[1]; // Use array to allow modification in lambda
        StringBuilder[] currentBodyArray = new StringBuilder[1];
        currentBodyArray[0] = new StringBuilder();

        int[] totalSourceLines = {0};
        int[] packageBodiesWithSource = {0};

        long sourceStartTime = System.nanoTime();
        // Grouping works only because rows come ordered by NAME, LINE. For example, with rows
        // (A,1), (A,2), (B,1), the first B row flushes A's two lines into the map, and B itself is
        // flushed after the query ends.
        executor.query(new RawParameterizedSqlStatement(sourceQuery, correctedSchemaName), (rs) -> {
            try {
                totalSourceLines[0]++;
                String packageBodyName = rs.getString("OBJECT_NAME");
                String sourceText = rs.getString("OBJECT_BODY");

                // Logs progress every 500000 source rows; the elapsed time is counted from
                // startTime, so it includes the setup before the query.
                if (totalSourceLines[0] % 500000 == 0) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    Scope.getCurrentScope().getLog(getClass()).info(String.format(
                        "Processed %d source lines for Oracle package bodies in schema %s (%.2f sec)",
                        totalSourceLines[0], schemaName, elapsed / 1000.0));
                }

                // Check if we're starting a new package body
                if (!packageBodyName.equals(currentPackageBody[0])) {
                    // Save the previous package body if we have one
                    if (currentPackageBody[0] != null) {
                        // Flushes the body that just ended, now that a row with a different name
                        // has arrived.
                        DatabasePackageBody packageBody = new DatabasePackageBody();
                        packageBody.setName(currentPackageBody[0]);
                        packageBody.setSchema(schema);
                        // Turns CRLF and lone CR into LF, then trims both ends; an empty builder
                        // yields an empty string. Each line was stored with its own trailing
                        // newline removed and then one LF appended, so for example "IS\r\n" is
                        // kept as "IS\n".
                        String rawBody = StringUtil.trimToEmpty(currentBodyArray[0].toString().replace("\r\n", "\n").replace("\r", "\n"));
                        // The prefix is added after trimming, so it sits directly in front of the
                        // first source character.
                        packageBody.setBody("CREATE OR REPLACE " + rawBody); // Add CREATE OR REPLACE clause
                        packageBodies.put(currentPackageBody[0], packageBody);
                        packageBodiesWithSource[0]++;
                    }

                    // Start new package body
                    currentPackageBody[0] = packageBodyName;
                    // A fresh builder keeps the previous body's lines out of the new one.
                    currentBodyArray[0] = new StringBuilder();
                }

                // Append source text
                if (sourceText != null) {
                    // Remove trailing newline if present
                    currentBodyArray[0].append(sourceText.replaceFirst("\\r?\\n$", "")).append("\n");
                }
            } catch (SQLException e) {
                // An SQLException from reading a column is wrapped in a RuntimeException, which
                // stops the row loop and propagates out of this method.
                throw new RuntimeException("Error processing Oracle package body source row", e);
            }
        });
        long sourceEndTime = System.nanoTime();
        // Times only the source query and its row handling, not the final flush below.
        StringUtil.printTimingMessage(sourceStartTime, sourceEndTime, "Executing bulk source query", getClass());

        // Save the last package body
        if (currentPackageBody[0] != null) {
            // The last group is never followed by a change of name, so it is flushed here. This is
            // skipped when the source query returned no rows.
            DatabasePackageBody packageBody = new DatabasePackageBody();
            packageBody.setName(currentPackageBody[0]);
            packageBody.setSchema(schema);
            String rawBody = StringUtil.trimToEmpty(currentBodyArray[0].toString().replace("\r\n", "\n").replace("\r", "\n"));
            packageBody.setBody("CREATE OR REPLACE " + rawBody); // Add CREATE OR REPLACE clause
            packageBodies.put(currentPackageBody[0], packageBody);
            packageBodiesWithSource[0]++;
        }

        // Now get valid status and other metadata for all package bodies
        String metadataQuery = "select OBJECT_NAME, STATUS from ALL_OBJECTS " +
                           "where OBJECT_TYPE='PACKAGE BODY' and OWNER=?";

        int[] totalPackageBodies = {0};
        int[] packageBodiesWithoutSource = {0};

        long metadataStartTime = System.nanoTime();
        // A body counts as valid only when STATUS is exactly "VALID", so a null or any other
        // status gives false. Bodies that have source lines but no ALL_OBJECTS row never have
        // setValid called here.
        executor.query(new RawParameterizedSqlStatement(metadataQuery, correctedSchemaName), (rs) -> {
            try {
                totalPackageBodies[0]++;
                String packageBodyName = rs.getString("OBJECT_NAME");
                String status = rs.getString("STATUS");

                DatabasePackageBody packageBody = packageBodies.get(packageBodyName);
                if (packageBody != null) {
                    packageBody.setValid("VALID".equals(status));
                } else {
                    // Package body exists in ALL_OBJECTS but has no source in ALL_SOURCE
                    packageBody = new DatabasePackageBody();
                    packageBody.setName(packageBodyName);
                    packageBody.setSchema(schema);
                    // These bodies get an empty string with no CREATE OR REPLACE prefix, unlike
                    // the bodies built from source lines.
                    packageBody.setBody(""); // Empty body when no source is available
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

        // Reports totals for the whole method, from startTime. totalPackageBodies counts
        // ALL_OBJECTS rows, not map entries.
        long elapsed = System.currentTimeMillis() - startTime;
        Scope.getCurrentScope().getLog(getClass()).info(String.format(
            "Oracle bulk package body load completed for schema %s: %d total package bodies (%d with source, %d without source), %d source lines processed in %.2f sec",
            schemaName, totalPackageBodies[0], packageBodiesWithSource[0], packageBodiesWithoutSource[0], totalSourceLines[0], elapsed / 1000.0));

        // The map is a HashMap, so the order in which addTo adds the bodies to the schema is
        // unspecified.
        return packageBodies;
    }

}
