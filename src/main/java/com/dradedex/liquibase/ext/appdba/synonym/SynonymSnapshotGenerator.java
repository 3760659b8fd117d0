/*
 * Snapshots synonyms on Oracle, DB2 (both DB2Database and Db2zDatabase), SQL Server and
 * EnterpriseDB, and only while LicenseServiceUtils reports a valid Pro license. For each
 * snapshotted Schema, addTo runs one bulk query for the database type. It maps every row to a
 * Synonym with a private/public flag and a target object, drops system objects, and attaches the
 * rest to the schema. snapshotObject looks up one synonym by schema and name with bound
 * parameters. Oracle synonyms already built by addTo are the exception: they carry a
 * snapshotComplete attribute and are returned unchanged. The missingSchema attribute set by
 * isSystemObject is copied from the example into the looked-up synonym.
 */
package com.dradedex.liquibase.ext.appdba.synonym;

import com.dradedex.liquibase.ext.license.LicenseCheckingSnapshotGenerator;
import com.dradedex.liquibase.ext.util.CachedQueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.util.StringUtil;

public class SynonymSnapshotGenerator extends LicenseCheckingSnapshotGenerator {

    /**
     * Attribute key under which snapshotObject stores the resolved target catalog for SQL Server
     * synonyms.
     */
    public static final String ACTUAL_OBJECT_CATALOG_NAME = "_actualObjectCatalogName";

    public SynonymSnapshotGenerator() {
        // Produces Synonym objects and is invoked while Schema objects are snapshotted, which is
        // when addTo runs.
        super(Synonym.class, new Class[]{Schema.class});
    }

    /**
     * Matches a "[schema].[name]" pair and captures the text inside each bracket pair.
     */
    private final Pattern MSSQL_NAME_AND_SCHEMA_PATTERN = Pattern.compile("\\[(.*)\\]\\.\\[(.*)\\]");
    /**
     * Matches one bracketed name that contains no brackets inside it.
     */
    private final Pattern MSSQL_NAME_ONLY_PATTERN = Pattern.compile("\\[([^\\[\\]]*)\\]");

    /**
     * Oracle owners treated as system schemas by isSystemObject. It is compared against the
     * uppercased target schema.
     */
    private Set<String> oracleSystemSchemas = new HashSet<>(Arrays.asList("APPQOSSYS", "BI", "CTXSYS", "DBMS_PRIVILEGE_CAPTURE", "DBSNMP", "DIP", "DMSYS", "DVSYS",
            "EXFSYS", "FLOWS_FILES", "LBACSYS", "MDDATA", "MDSYS", "MGMT_VIEW", "ODM", "ODM_MTR", "OLAPSYS", "ORACLE_OCM", "ORDDATA",
            "ORDSYS", "OUTLN", "SYS", "SYSMAN", "SYSTEM", "WMSYS", "XDB"));

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Without a valid Pro license this generator reports -1 for every object type.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }

        // Only the four supported database families get a priority from the superclass. All others
        // get -1.
        if (!(database instanceof OracleDatabase) && !(database instanceof AbstractDb2Database) && !(database instanceof MSSQLDatabase) && !(database instanceof EnterpriseDBDatabase)) {
            return -1;
        }

        return super.getPriority(objectType, database);
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        // Synonyms are gathered only from Schema objects; any other found object is ignored.
        if (!(foundObject instanceof Schema)) {
            return;
        }

        Database database = snapshot.getDatabase();
        Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

        // The schema name is customized for the database and then escaped, because the bulk
        // queries below embed it as a quoted literal instead of binding it.
        CatalogAndSchema catalogAndSchema = ((Schema) foundObject).toCatalogAndSchema().customize(database);
        String schema = catalogAndSchema.getSchemaName();
        String escapedSchema = database.escapeStringForDatabase(schema);

        String sql;
        // Set true only by the Oracle all-catalogs query. It both signals the shared query to the
        // cache and turns on the per-schema row filter in the loop.
        boolean fetchedAcrossSchemas = false;

        if (database instanceof OracleDatabase) {
            // The value is pasted straight into an IN list, so it must already be a
            // comma-separated list of quoted SQL literals.
            String allCatalogs = (String) snapshot.getScratchData("DatabaseSnapshot.allCatalogsString");

            // Without a list of all catalogs only the synonyms of this schema (and public ones pointing into it)
            // are fetched; otherwise the synonyms of all listed catalogs are fetched at once.
            sql = "SELECT NULL AS SYNONYM_CATALOG_NAME, ALL_SYNONYMS.OWNER AS SYNONYM_SCHEMA_NAME, SYNONYM_NAME, NULL AS OBJECT_CATALOG_NAME, TABLE_OWNER AS OBJECT_SCHEMA_NAME, TABLE_NAME AS OBJECT_NAME, NULL AS OBJECT_TYPE FROM ALL_SYNONYMS ";

            if (allCatalogs == null) {
                sql += "WHERE (ALL_SYNONYMS.OWNER='" + escapedSchema + "' OR (ALL_SYNONYMS.OWNER='PUBLIC' and ALL_SYNONYMS.TABLE_OWNER='" + escapedSchema + "'))";
            } else {
                sql += "WHERE (ALL_SYNONYMS.OWNER IN ('" + escapedSchema + "', " + allCatalogs + ") OR (ALL_SYNONYMS.OWNER='PUBLIC' and ALL_SYNONYMS.TABLE_OWNER IN ('" + escapedSchema + "', " + allCatalogs + ")))";
                fetchedAcrossSchemas = true;
            }
        } else if (database instanceof DB2Database) {
            // Reads aliases from syscat.tables. Types 'A', 'q' and 'u' are mapped to TABLE,
            // SEQUENCE and MODULE, SYSPUBLIC rows are included as public synonyms, and rows owned
            // by SYSIBM are excluded.
            sql = "select " +
                    "a.TABSCHEMA AS SYNONYM_SCHEMA_NAME, " +
                    "a.TABNAME as SYNONYM_NAME, " +
                    "a.BASE_TABNAME as OBJECT_NAME, " +
                    "a.BASE_TABSCHEMA AS OBJECT_SCHEMA_NAME, " +
                    "decode(a.type, 'A', 'TABLE', 'q', 'SEQUENCE', 'u', 'MODULE') as OBJECT_TYPE " +
                    "from syscat.tables a where a.type in ('A', 'q', 'u') and (a.TABSCHEMA='" + escapedSchema + "' OR a.TABSCHEMA='SYSPUBLIC') and (a.OWNER != 'SYSIBM' OR a.OWNER IS NULL)";
        } else if (database instanceof Db2zDatabase) {
            // Returns only this creator's type 'A' rows. It has no catalog or object type columns,
            // so those fields stay null.
            sql = "SELECT CREATOR AS SYNONYM_SCHEMA_NAME, NAME AS SYNONYM_NAME, " +
                    "TBNAME AS OBJECT_NAME, TBCREATOR AS OBJECT_SCHEMA_NAME " +
                    "FROM SYSIBM.SYSTABLES " +
                    "WHERE CREATOR ='" + escapedSchema + "' " +
                    "AND TYPE='A'";
        } else if (database instanceof MSSQLDatabase) {
            // PARSENAME() is used to get the schema, catalog and object name, from the synonym's base object name.
            sql = "SELECT NULL AS SYNONYM_CATALOG_NAME, " +
                    "SCHEMA_NAME(SCHEMA_ID) as SYNONYM_SCHEMA_NAME, " +
                    "name as SYNONYM_NAME, " +
                    "NULL AS OBJECT_CATALOG_NAME, " +
                    "NULL AS OBJECT_SCHEMA_NAME, " +
                    "PARSENAME(BASE_OBJECT_NAME,1) AS OBJECT_NAME, " +
                    "PARSENAME(BASE_OBJECT_NAME,2) AS OBJECT_SCHEMA_NAME, " +
                    "PARSENAME(BASE_OBJECT_NAME,3) AS OBJECT_CATALOG_NAME " +
                    "FROM sys.synonyms " + "WHERE SCHEMA_NAME(SCHEMA_ID)='" + escapedSchema + "' " +
                    // system-shipped synonyms are skipped
                    "AND IS_MS_SHIPPED='false'";
        } else if (database instanceof EnterpriseDBDatabase) {
            // Adds rows from the PUBLIC schema to those of the requested schema. This query has no
            // OBJECT_TYPE column.
            sql = getEnterpriseDBSql(escapedSchema) + "OR SCHEMA_NAME='PUBLIC'";
        } else {
            throw new UnexpectedLiquibaseException("Unexpected database: " + database.getShortName());
        }

        // Runs the query or reuses rows cached in the snapshot under the given scratch key.
        List<Map<String, ?>> rs = CachedQueryUtil.queryIfNotCached(fetchedAcrossSchemas, sql, "SynonymSnapshotGenerator.allRows", snapshot);

        for (Map<String, ?> row : rs) {
            String actualSchemaName = (String) row.get("SYNONYM_SCHEMA_NAME");
            boolean isPrivate;

            // SQL Server synonyms are always private. Elsewhere, an owner of PUBLIC or SYSPUBLIC
            // marks a public synonym, and its schema is cleared so the Synonym carries no schema.
            if (database instanceof MSSQLDatabase) {
                isPrivate = true;
            } else if (!actualSchemaName.equals("PUBLIC") && !actualSchemaName.equals("SYSPUBLIC")) {
                isPrivate = true;
            } else {
                isPrivate = false;
                actualSchemaName = null;
            }

            String actualCatalogName = (String) row.get("SYNONYM_CATALOG_NAME");

            // Oracle does not have separate schemas and catalogs, so if the catalog is not returned then
            // the schema on which the synonym is resides will be used as the catalog.
            if (database instanceof OracleDatabase && actualCatalogName == null) {
                // For a public Oracle synonym the schema is already null here, so the catalog
                // stays null too.
                actualCatalogName = actualSchemaName;
            }

            Synonym synonym = new Synonym(actualCatalogName, actualSchemaName, (String) row.get("SYNONYM_NAME"));

            String objectCatalogName = (String) row.get("OBJECT_CATALOG_NAME");
            String objectSchemaName = (String) row.get("OBJECT_SCHEMA_NAME");

            // SQL Server fills missing target parts from the synonym's own catalog and schema. For
            // example, a base object "T" with no schema part gets the synonym's schema.
            if (database instanceof MSSQLDatabase) {
                if (objectCatalogName == null) {
                    objectCatalogName = actualCatalogName;
                }
                // If the base_object_name value included catalog, but not object_schema,
                // object_schema will be set to the same object_schema as the synonymn
                if (objectSchemaName == null) {
                    objectSchemaName = actualSchemaName;
                }
            } else {
                // If the returned synonym object did not have catalog,
                // but may have included a schema, the schema should also be used for catalog.
                if (objectCatalogName == null && objectSchemaName != null) {
                    // On Oracle the list query returns TABLE_OWNER as the object schema and a null
                    // catalog, so an owner such as HR becomes both catalog and schema.
                    objectCatalogName = objectSchemaName;
                }
            }

            synonym.setObjectSchema(objectCatalogName, objectSchemaName);
            synonym.setObjectName((String) row.get("OBJECT_NAME"));

            synonym.setPrivate(isPrivate);

            synonym.setObjectType((String) row.get("OBJECT_TYPE"));

            // The query may return synonyms from other schemas.  Keep only those of this schema
            // and public ones pointing into it.
            if (fetchedAcrossSchemas && !StringUtil.trimToEmpty(synonym.getSchema().getCatalogName()).equalsIgnoreCase(schema) &&
                    ( isPrivate || !StringUtil.trimToEmpty(objectCatalogName).equalsIgnoreCase(schema))) {
                // Example for schema HR: a private synonym owned by SCOTT has catalog SCOTT and is
                // skipped. A public synonym has an empty catalog and is kept only when its target
                // catalog is HR.
                continue;
            }

            // isSystemObject runs before the synonym is added because on Oracle it may also set
            // the missingSchema attribute.
            if (!isSystemObject(synonym, database)) {
                ((Schema) foundObject).addDatabaseObject(synonym);
            }

            // Mark Oracle synonyms as having a complete snapshot, since we pulled ALL actual
            // synonyms from ALL_SYNONYMS, and don't need to query for any synonyms that aren't
            // present.
            if (database instanceof OracleDatabase) {
                // Set whether or not the synonym was added. snapshotObject reads this flag to skip
                // a second query.
                synonym.setAttribute("snapshotComplete", Boolean.TRUE);
            }
        }
    }

    /**
     * Non-Oracle databases report no system synonyms. On Oracle, the target schema name is used,
     * or the target catalog when the name is null. That value is uppercased and checked against
     * the system list and the APEX_ and FLOWS_ prefixes. A synonym with no target schema
     * information is flagged missingSchema instead. Finally, names starting with "/" and objects
     * the database itself calls system objects count as system.
     */
    protected boolean isSystemObject(Synonym synonym, Database database) {
        if (database instanceof OracleDatabase) {
            // Enters this branch when a target schema object exists and has at least one of its
            // name or catalog.
            if ((synonym.getObjectSchema() != null) && ((synonym.getObjectSchema().getName() != null) ||
                (synonym.getObjectSchema().getCatalogName() != null))) {
                String objectSchema = null;
                if (synonym.getObjectSchema().getName() != null) {
                    objectSchema = synonym.getObjectSchema().getName().toUpperCase();
                } else {
                    objectSchema = synonym.getObjectSchema().getCatalogName().toUpperCase();
                }
                if (oracleSystemSchemas.contains(objectSchema) || objectSchema.startsWith("APEX_") || objectSchema.startsWith("FLOWS_")) {
                    return true;
                }
            } else {
                synonym.setAttribute("missingSchema", true);
            }
            return synonym.getName().startsWith("/") || database.isSystemObject(synonym);
        }
        return false;
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        Database database = snapshot.getDatabase();
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

        String sql;
        String schema;

        List<String> parameters = new ArrayList<>();

        // Private synonyms are looked up in their own schema. Public ones are looked up in PUBLIC
        // on Oracle and EnterpriseDB and in SYSPUBLIC on DB2. SQL Server has no public case
        // because addTo marks all of its synonyms private.
        if (((Synonym) example).isPrivate()) {
            schema = example.getSchema().toCatalogAndSchema().customize(database).getSchemaName();
        } else if ((database instanceof OracleDatabase) || (database instanceof EnterpriseDBDatabase)) {
            schema = "PUBLIC";
        } else if (database instanceof AbstractDb2Database) {
            schema = "SYSPUBLIC";
        } else {
            throw new UnexpectedLiquibaseException("Unknown public synonym schema for " + database.getShortName());
        }

        if (database instanceof OracleDatabase) {
            Boolean snapshotComplete = example.getAttribute("snapshotComplete", Boolean.FALSE);
            if (snapshotComplete) {
                // Remove our "snapshotComplete" attribute, as it might get set on something we want to compare.
                example.setAttribute("snapshotComplete", null);
                
                // Since we're pulling in ALL Oracle synonyms via CachedQueryUtil, if we have
                // been marked with snapshotComplete, then we're done, and we can just return
                // the example synonym object.
                return example;
            }

            // Unlike the list query, this one returns TABLE_OWNER as the object catalog and leaves
            // the object schema null.
            sql = "SELECT NULL AS SYNONYM_CATALOG_NAME, OWNER AS SYNONYM_SCHEMA_NAME, SYNONYM_NAME, TABLE_OWNER AS OBJECT_CATALOG_NAME, NULL AS OBJECT_SCHEMA_NAME, TABLE_NAME AS OBJECT_NAME, NULL AS OBJECT_TYPE FROM ALL_SYNONYMS WHERE OWNER=? AND SYNONYM_NAME=?";
            parameters.add(schema);
            parameters.add(example.getName());
        } else if (database instanceof DB2Database) {
            sql = "select " +
                    "a.TABSCHEMA AS SYNONYM_SCHEMA_NAME, " +
                    "a.TABNAME as SYNONYM_NAME, " +
                    "a.BASE_TABNAME as OBJECT_NAME, " +
                    "a.BASE_TABSCHEMA AS OBJECT_SCHEMA_NAME, " +
                    "decode(a.type, 'A', 'TABLE', 'q', 'SEQUENCE', 'u', 'MODULE') as OBJECT_TYPE " +
                    "from syscat.tables a where a.type in ('A', 'q', 'u') and (a.TABSCHEMA=?) and a.TABNAME=?";
            parameters.add(schema);
            parameters.add(example.getName());
        } else if (database instanceof Db2zDatabase) {
            sql = "SELECT CREATOR AS SYNONYM_SCHEMA_NAME, NAME AS SYNONYM_NAME, " +
                    "TBNAME AS OBJECT_NAME, TBCREATOR AS OBJECT_SCHEMA_NAME " +
                    "FROM SYSIBM.SYSTABLES " +
                    "WHERE CREATOR =? AND NAME =? " +
                    "AND TYPE='A'";
            parameters.add(schema);
            parameters.add(example.getName());
        } else if (database instanceof MSSQLDatabase) {
            // use parsename() to parse the base_object_name value into the three components.
            sql = "SELECT NULL AS SYNONYM_CATALOG_NAME, " +
                    "SCHEMA_NAME(SCHEMA_ID) as SYNONYM_SCHEMA_NAME, " +
                    "name as SYNONYM_NAME, " +
                    "NULL AS OBJECT_CATALOG_NAME, " +
                    "NULL AS OBJECT_SCHEMA_NAME, " +
                    "PARSENAME(BASE_OBJECT_NAME,1) AS OBJECT_NAME, " +
                    "PARSENAME(BASE_OBJECT_NAME,2) AS OBJECT_SCHEMA_NAME, " +
                    "PARSENAME(BASE_OBJECT_NAME,3) AS OBJECT_CATALOG_NAME " +
                    "FROM sys.synonyms " +
                    "WHERE SCHEMA_NAME(SCHEMA_ID)=? " +
                    "AND name=? " +
                    // system-shipped synonyms are skipped
                    "AND IS_MS_SHIPPED='false'";
            parameters.add(schema);
            parameters.add(example.getName());
        } else if (database instanceof EnterpriseDBDatabase) {
            // The schema is escaped and embedded by getEnterpriseDBSql, so only the synonym name
            // is bound.
            sql = getEnterpriseDBSql(database.escapeStringForDatabase(schema)) + "AND SYNONYM_NAME=?";
            parameters.add(example.getName());
        } else {
            throw new UnexpectedLiquibaseException("Unexpected database: " + database.getShortName());
        }


        List<Map<String, ?>> rs = executor.queryForList(new RawParameterizedSqlStatement(sql, parameters.toArray()));

        // Zero rows means the synonym does not exist and null is returned. More than one row is an
        // error.
        if (rs.size() == 0) {
            return null;
        } else if (rs.size() > 1) {
            throw new DatabaseException("Too many rows returned for " + example);
        }

        Map<String, ?> row = rs.get(0);

        String finalSchemaName;
        // Public synonyms keep a null schema, matching the objects built by addTo.
        if (((Synonym) example).isPrivate()) {
            finalSchemaName = (String) row.get("SYNONYM_SCHEMA_NAME");
        } else {
            finalSchemaName = null;
        }
        String synonymName = (String) row.get("SYNONYM_NAME");
        Synonym synonym = new Synonym((String) row.get("SYNONYM_CATALOG_NAME"), finalSchemaName, synonymName);
        
        // As in addTo, SQL Server synonyms are always private, whatever the example says.
        if (database instanceof MSSQLDatabase) {
            synonym.setPrivate(true);
        } else {
            synonym.setPrivate(((Synonym) example).isPrivate());
        }

        String objectName = (String) row.get("OBJECT_NAME");
        String objectSchemaName = (String) row.get("OBJECT_SCHEMA_NAME");

        synonym.setObjectName(objectName);

        String objectCatalogName = (String) row.get("OBJECT_CATALOG_NAME");
        if (database instanceof MSSQLDatabase) {
            if (objectCatalogName == null) {
                // Missing target parts fall back to the synonym's own catalog and schema from the
                // same row.
                objectCatalogName = (String) row.get("SYNONYM_CATALOG_NAME");
            }
            if (objectSchemaName == null) {
                objectSchemaName = (String) row.get("SYNONYM_SCHEMA_NAME");
            }
            // The resolved catalog is also recorded as an attribute, but only for SQL Server.
            synonym.setAttribute(ACTUAL_OBJECT_CATALOG_NAME, objectCatalogName);
        }

        synonym.setObjectSchema(objectCatalogName, objectSchemaName);

        String type = (String) row.get("OBJECT_TYPE");
        // Blank or whitespace-only types become null.
        type = StringUtil.trimToNull(type);
        synonym.setObjectType(type);

        // Copies the flag that isSystemObject may have set on the example during addTo.
        synonym.setAttribute("missingSchema", example.getAttribute("missingSchema", Boolean.class));

        return synonym;
    }

    /**
     * Returns a query ending in an open WHERE clause with a trailing space, so callers append "OR
     * ..." or "AND ...". The schema argument is embedded as-is inside quotes and must already be
     * escaped, which both callers do. For example, addTo produces "WHERE SCHEMA_NAME='X' OR
     * SCHEMA_NAME='PUBLIC'".
     */
    private String getEnterpriseDBSql(String schema) {
        return "SELECT OWNER AS SYNONYM_CATALOG_NAME, SCHEMA_NAME AS SYNONYM_SCHEMA_NAME, SYNONYM_NAME, TABLE_OWNER AS OBJECT_CATALOG_NAME, TABLE_SCHEMA_NAME AS OBJECT_SCHEMA_NAME, TABLE_NAME AS OBJECT_NAME FROM ALL_SYNONYMS "
                + String.format("WHERE SCHEMA_NAME='%s' ", schema);
    }

}
