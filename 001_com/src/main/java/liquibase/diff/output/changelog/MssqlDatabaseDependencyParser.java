package liquibase.diff.output.changelog;

import com.dradedex.liquibase.ext.appdba.synonym.Synonym;
import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Sequence;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;
import liquibase.structure.core.View;
import liquibase.util.DependencyUtil;
import liquibase.util.StringUtil;

/**
 * Database-specific dependency parser for Microsoft SQL Server.
 * Handles dependencies for SQL Server system catalogs and object types.
 */
public class MssqlDatabaseDependencyParser implements DatabaseDependencyParser {

    /**
     * Cache of function names referenced by tables (computed columns, defaults, check constraints).
     * These must come before tables, since the tables reference them.
     */
    private final Set<String> functionsReferencedByTables = new HashSet<>();

    @Override
    public boolean supports(Database database) {
        // Without a valid Pro license this parser is never used, even for SQL Server.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return false;
        }

        return database instanceof MSSQLDatabase;
    }

    /**
     * Returns SQL Server-specific rankings for database object types.
     * Lower numbers are processed first, higher numbers processed last.
     *
     * @param obj The database object to get ranking for
     * @return The rank for this object type (lower = higher priority)
     */
    @Override
    public int getTypeRank(DatabaseObject obj) {
        // treat null as a very low priority
        if (obj == null) {
            // 99 sorts after every other rank returned here.
            return 99;
        }

        // Sequences first
        if (obj instanceof Sequence) {
            return 20;
        }

        // Tables
        if (obj instanceof Table) {
            return 30;
        }

        // Constraints (come after tables)
        if (obj instanceof PrimaryKey) {
            return 33;
        }
        if (obj instanceof UniqueConstraint) {
            return 34;
        }
        if (obj instanceof Index) {
            return 35;
        }
        if (obj instanceof ForeignKey) {
            return 40;
        }

        // Triggers (should be near the end)
        if (obj instanceof Trigger) {
            // Triggers are checked before StoredDatabaseLogic, so a trigger that is also stored
            // logic keeps rank 90.
            return 90;
        }

        // Stored database logic - functions that are used by tables need to come before tables
        if (obj instanceof StoredDatabaseLogic) {
            StoredDatabaseLogic storedLogic = (StoredDatabaseLogic) obj;
            // This relies on the cache filled by addSystemCatalogDependencies. Before that runs,
            // all stored logic gets 45.
            if (isFunctionReferencedByTable(storedLogic)) {
                // 25 places a table-referenced function between sequences (20) and tables (30), so
                // it exists before the table that uses it.
                return 25;
            }
            // 45 puts other stored logic after foreign keys (40) and before views (80).
            return 45;
        }

        // Views
        if (obj instanceof View) {
            return 80;
        }

        // Synonyms
        if (obj instanceof Synonym) {
            return 85;
        }

        // 50 sits between stored logic (45) and views (80).
        return 50; // default rank for unhandled types
    }

    /**
     * Adds comprehensive system catalog dependency relationships to the dependency graph.
     * Queries SQL Server's sys.sql_expression_dependencies and related system tables.
     *
     * @param graph   The dependency graph to add dependencies to
     * @param schemas List of schemas to search for dependencies
     */
    @Override
    public void addSystemCatalogDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        Scope.getCurrentScope().getLog(getClass()).fine("Querying SQL Server system catalogs for dependencies");

        try {
            // The snapshot only supplies the database connection. Without one, no edges are added
            // and the cache stays untouched.
            DatabaseSnapshot snapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            if (snapshot == null) {
                Scope.getCurrentScope().getLog(getClass()).warning("No reference snapshot available for SQL Server dependency detection");
                return;
            }

            Database database = snapshot.getDatabase();
            if (!(database instanceof MSSQLDatabase)) {
                Scope.getCurrentScope().getLog(getClass()).warning("Database is not SQL Server for dependency detection");
                return;
            }

            ExecutorService executorService = Scope.getCurrentScope().getSingleton(ExecutorService.class);
            Executor executor = executorService.getExecutor("jdbc", database);

            List<Map<String, ?>> dependencies = queryForSystemCatalogDependencies(executor, schemas);
            addDependencyEdges(graph, dependencies, "dependency");

            // Cache functions referenced by tables for the type ranking
            populateFunctionsReferencedByTables(executor, schemas);

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                    "Error querying SQL Server system catalog dependencies: " + e.getMessage()
            );
        }
    }

    /**
     * Adds SQL Server-specific view dependencies to the dependency graph.
     * Uses sys.sql_expression_dependencies and sys.objects for accurate dependency detection.
     *
     * @param graph   The dependency graph to add dependencies to
     * @param schemas List of schemas to search for dependencies
     */
    @Override
    public void addViewDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        Scope.getCurrentScope().getLog(getClass()).fine("Querying SQL Server system catalogs for view dependencies");

        try {
            DatabaseSnapshot snapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            if (snapshot == null) {
                Scope.getCurrentScope().getLog(getClass()).warning("No reference snapshot available for SQL Server view dependency detection");
                return;
            }

            Database database = snapshot.getDatabase();
            if (!(database instanceof MSSQLDatabase)) {
                Scope.getCurrentScope().getLog(getClass()).warning("Database is not SQL Server for view dependency detection");
                return;
            }

            ExecutorService executorService = Scope.getCurrentScope().getSingleton(ExecutorService.class);
            Executor executor = executorService.getExecutor("jdbc", database);

            List<Map<String, ?>> dependencies = queryForViewDependencies(executor, schemas);
            addDependencyEdges(graph, dependencies, "view dependency");

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                    "Error querying SQL Server view dependencies: " + e.getMessage()
            );
        }
    }

    /**
     * Adds SQL Server-specific stored procedure dependencies to the dependency graph.
     * Uses sys.sql_expression_dependencies and sys.objects for accurate dependency detection.
     *
     * @param graph   The dependency graph to add dependencies to
     * @param schemas List of schemas to search for dependencies
     */
    @Override
    public void addStoredProcedureDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        Scope.getCurrentScope().getLog(getClass()).fine("Querying SQL Server system catalogs for stored procedure dependencies");

        try {
            DatabaseSnapshot snapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            if (snapshot == null) {
                Scope.getCurrentScope().getLog(getClass()).warning("No reference snapshot available for SQL Server procedure dependency detection");
                return;
            }

            Database database = snapshot.getDatabase();
            if (!(database instanceof MSSQLDatabase)) {
                Scope.getCurrentScope().getLog(getClass()).warning("Database is not SQL Server for procedure dependency detection");
                return;
            }

            ExecutorService executorService = Scope.getCurrentScope().getSingleton(ExecutorService.class);
            Executor executor = executorService.getExecutor("jdbc", database);

            List<Map<String, ?>> dependencies =
                    queryForProcedureDependencies(executor, schemas);
            addDependencyEdges(graph, dependencies, "procedure dependency");

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                    "Error querying SQL Server stored procedure dependencies: " + e.getMessage()
            );
        }
    }

    /**
     * Calculate dependency levels based on type ranking system.
     *
     * @param graph   The dependency graph to calculate levels for
     * @param schemas List of schemas being processed
     */
    @Override
    public void calculateDependencyLevels(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        // Nothing is computed here. Ordering comes from getTypeRank instead.
        Scope.getCurrentScope().getLog(getClass()).fine(
                "SQL Server dependency levels calculated via type ranking system"
        );
    }

    /**
     * Adds dependency edges to the graph from query results.
     *
     * @param graph     The dependency graph to add edges to
     * @param rows      The query result rows containing dependency information
     * @param edgeLabel A descriptive label for logging (e.g., "dependency", "view dependency", "procedure dependency")
     */
    private void addDependencyEdges(DependencyUtil.DependencyGraph graph,
                                    List<Map<String, ?>> rows,
                                    String edgeLabel) {
        for (Map<String, ?> row : rows) {
            String dependentName = buildObjectName(row, "referencing_schema_name", "referencing_name");
            String referencedName = buildObjectName(row, "referenced_schema_name", "referenced_name");

            // Rows lacking a name or referencing themselves add no edge. The referenced object
            // goes first. For example, view dbo.v1 reading dbo.t1 adds "dbo.t1" -> "dbo.v1".
            if (dependentName != null && referencedName != null && !dependentName.equals(referencedName)) {
                graph.add(referencedName, dependentName);

                Scope.getCurrentScope().getLog(getClass()).fine(
                        String.format(
                                "Added SQL Server %s: %s -> %s",
                                edgeLabel,
                                referencedName,
                                dependentName
                        )
                );
            }
        }
    }

    /**
     * Checks if a stored logic object is a function referenced by a table.
     *
     * @param storedLogic The stored database logic object to check
     * @return true if this object is a function referenced by a table, false otherwise
     */
    private boolean isFunctionReferencedByTable(StoredDatabaseLogic storedLogic) {
        // Matching uses the bare uppercased name and ignores schema. A same-named function in
        // another listed schema also gets rank 25.
        if (functionsReferencedByTables.isEmpty()) {
            return false;
        }

        String name = storedLogic.getName();
        if (name == null) {
            return false;
        }

        // Check if this function is in our cache
        return functionsReferencedByTables.contains(name.toUpperCase());
    }

    private void populateFunctionsReferencedByTables(Executor executor, List<String> schemas) {
        try {
            // Has one "?" per schema. The same string is reused in all four IN lists below.
            String schemaPlaceholders = buildSchemaPlaceholders(
                    schemas
            );

            String sql =
                    // Functions referenced in computed columns, defaults, check constraints
                    "SELECT DISTINCT " +
                            "    OBJECT_NAME(d.referenced_id) AS function_name " +
                            "FROM sys.sql_expression_dependencies d " +
                            "JOIN sys.objects referencing_obj ON d.referencing_id = referencing_obj.object_id " +
                            "JOIN sys.objects referenced_obj ON d.referenced_id = referenced_obj.object_id " +
                            // Tables
                            "WHERE referencing_obj.type = 'U' " +
                            "    AND referenced_obj.type IN ('FN', 'IF', 'TF') " +
                            "    AND OBJECT_SCHEMA_NAME(d.referencing_id) IN (" + schemaPlaceholders + ") " +
                            "    AND OBJECT_SCHEMA_NAME(d.referenced_id) IN (" + schemaPlaceholders + ") " +
                            // Union with default/check constraints on tables
                            "UNION " +
                            "SELECT DISTINCT " +
                            "    OBJECT_NAME(d.referenced_id) AS function_name " +
                            "FROM sys.sql_expression_dependencies d " +
                            "JOIN sys.objects referencing_obj ON d.referencing_id = referencing_obj.object_id " +
                            "JOIN sys.objects referenced_obj ON d.referenced_id = referenced_obj.object_id " +
                            "WHERE referencing_obj.type IN ('D', 'C') " +
                            "    AND referencing_obj.parent_object_id > 0 " +
                            "    AND referenced_obj.type IN ('FN', 'IF', 'TF') " +
                            "    AND OBJECT_SCHEMA_NAME(referencing_obj.parent_object_id) IN (" + schemaPlaceholders + ") " +
                            "    AND OBJECT_SCHEMA_NAME(d.referenced_id) IN (" + schemaPlaceholders + ")";

            // Four IN lists appear in the order the placeholders occur. With 2 schemas this gives
            // 8 parameters.
            List<String> params = repeatSchemas(
                    schemas,
                    4
            );

            List<Map<String, ?>> rows = executor.queryForList(
                    new RawParameterizedSqlStatement(sql, params.toArray())
            );

            for (Map<String, ?> row : rows) {
                // The alias may come back in either case, so the lowercase key is tried first and
                // then the uppercase key.
                String functionName = (String) row.get("function_name");
                if (functionName == null) {
                    functionName = (String) row.get("FUNCTION_NAME");
                }
                if (functionName != null) {
                    // Store uppercase version to avoid case mismatches
                    functionsReferencedByTables.add(functionName.trim().toUpperCase());
                    Scope.getCurrentScope().getLog(getClass()).fine(
                            "Function referenced by table (computed column/DEFAULT/CHECK): " + functionName
                    );
                }
            }

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                    "Error querying functions referenced by tables: " + e.getMessage()
            );
        }
    }

    // ===============================
    // SQL Query Methods
    // ===============================

    /**
     * Queries SQL Server system catalogs for expression dependencies.
     *
     * @param executor The executor to use for the query
     * @param schemas  List of schemas to filter dependencies
     * @return List of dependency records from the database
     * @throws DatabaseException if the query execution fails
     */
    private List<Map<String, ?>> queryForSystemCatalogDependencies(
            Executor executor, List<String> schemas
    ) throws DatabaseException {
        String schemaPlaceholders = buildSchemaPlaceholders(
                schemas
        );

        // Three branches are combined. First, expression dependencies. Second, child objects such
        // as triggers and constraints pointing at their parent table. Third, foreign keys pointing
        // at the referenced table. UNION drops rows that appear in more than one branch.
        String sql =
                // Expression dependencies (views, functions, triggers, defaults, checks, computed columns)
                "SELECT " +
                        "    OBJECT_SCHEMA_NAME(d.referencing_id) AS referencing_schema_name, " +
                        "    OBJECT_NAME(d.referencing_id) AS referencing_name, " +
                        "    OBJECT_NAME(d.referenced_id) AS referenced_name, " +
                        "    OBJECT_SCHEMA_NAME(d.referenced_id) AS referenced_schema_name " +
                        "FROM sys.sql_expression_dependencies d " +
                        "WHERE OBJECT_SCHEMA_NAME(d.referenced_id) IN (" + schemaPlaceholders + ") " +
                        "    AND OBJECT_SCHEMA_NAME(d.referencing_id) IN (" + schemaPlaceholders + ") " +
                        "    AND d.referencing_id IS NOT NULL " +
                        "    AND d.referenced_id IS NOT NULL " +

                        "UNION " +
                        // Collect parent-child relationships for triggers, defaults, checks, and computed columns
                        "SELECT " +
                        "    OBJECT_SCHEMA_NAME(object_id) AS referencing_schema_name, " +
                        "    OBJECT_NAME(object_id) AS referencing_name, " +
                        "    OBJECT_NAME(parent_object_id) AS referenced_name, " +
                        "    OBJECT_SCHEMA_NAME(parent_object_id) AS referenced_schema_name " +
                        "FROM sys.objects " +
                        "WHERE parent_object_id > 0 " +
                        "    AND is_ms_shipped = 0 " +
                        "    AND OBJECT_SCHEMA_NAME(object_id) IN (" + schemaPlaceholders + ") " +

                        "UNION " +
                        // Foreign key dependencies
                        "SELECT " +
                        "    OBJECT_SCHEMA_NAME(fk.object_id) AS referencing_schema_name, " +
                        "    fk.name AS referencing_name, " +
                        "    OBJECT_NAME(fk.referenced_object_id) AS referenced_name, " +
                        "    OBJECT_SCHEMA_NAME(fk.referenced_object_id) AS referenced_schema_name " +
                        "FROM sys.foreign_keys fk " +
                        "WHERE fk.is_ms_shipped = 0 " +
                        "    AND OBJECT_SCHEMA_NAME(fk.object_id) IN (" + schemaPlaceholders + ")";

        // Four IN lists: two in the first branch and one each in the second and third, matching
        // placeholder order.
        List<String> params = repeatSchemas(
                schemas,
                4
        );

        return executor.queryForList(
                new RawParameterizedSqlStatement(sql, params.toArray())
        );
    }

    /**
     * Queries SQL Server system catalogs for view dependencies.
     *
     * @param executor The executor to use for the query
     * @param schemas  List of schemas to filter dependencies
     * @return List of view dependency records from the database
     * @throws DatabaseException if the query execution fails
     */
    private List<Map<String, ?>> queryForViewDependencies(
            Executor executor, List<String> schemas
    ) throws DatabaseException {
        String schemaPlaceholders =
                buildSchemaPlaceholders(schemas);

        String sql = "SELECT " +
                "    OBJECT_SCHEMA_NAME(d.referencing_id) AS referencing_schema_name, " +
                "    OBJECT_NAME(d.referencing_id) AS referencing_name, " +
                "    OBJECT_NAME(d.referenced_id) AS referenced_name, " +
                "    OBJECT_SCHEMA_NAME(d.referenced_id) AS referenced_schema_name " +
                "FROM sys.sql_expression_dependencies d " +
                "JOIN sys.objects o ON d.referencing_id = o.object_id " +
                "WHERE o.type = 'V' " +
                "    AND OBJECT_SCHEMA_NAME(d.referenced_id) IN (" + schemaPlaceholders + ") " +
                "    AND OBJECT_SCHEMA_NAME(d.referencing_id) IN (" + schemaPlaceholders + ")";

        // Two IN lists: referenced schema, then referencing schema.
        List<String> params = repeatSchemas(
                schemas,
                2
        );

        return executor.queryForList(
                new RawParameterizedSqlStatement(sql, params.toArray())
        );
    }

    /**
     * Queries SQL Server system catalogs for stored procedure dependencies.
     *
     * @param executor The executor to use for the query
     * @param schemas  List of schemas to filter dependencies
     * @return List of procedure dependency records from the database
     * @throws DatabaseException if the query execution fails
     */
    private List<Map<String, ?>> queryForProcedureDependencies(
            Executor executor, List<String> schemas
    ) throws DatabaseException {
        String schemaPlaceholders = buildSchemaPlaceholders(schemas);

        String sql = "SELECT " +
                "    OBJECT_SCHEMA_NAME(d.referencing_id) AS referencing_schema_name, " +
                "    OBJECT_NAME(d.referencing_id) AS referencing_name, " +
                "    OBJECT_NAME(d.referenced_id) AS referenced_name, " +
                "    OBJECT_SCHEMA_NAME(d.referenced_id) AS referenced_schema_name " +
                "FROM sys.sql_expression_dependencies d " +
                "JOIN sys.objects o ON d.referencing_id = o.object_id " +
                "WHERE o.type IN ('P', 'FN', 'IF', 'TF') " +
                "    AND OBJECT_SCHEMA_NAME(d.referenced_id) IN (" + schemaPlaceholders + ") " +
                "    AND OBJECT_SCHEMA_NAME(d.referencing_id) IN (" + schemaPlaceholders + ")";

        // Two IN lists, in the same order as the placeholders above.
        List<String> params = repeatSchemas(
                schemas,
                2
        );

        return executor.queryForList(
                new RawParameterizedSqlStatement(sql, params.toArray())
        );
    }

    // ===============================
    // Helper Methods
    // ===============================

    /**
     * Builds SQL placeholder string for schema parameters.
     * Creates the appropriate number of question marks for the given schemas.
     *
     * @param schemas List of schemas
     * @return SQL placeholder string
     */
    private String buildSchemaPlaceholders(List<String> schemas) {
        // One "?" per schema, comma-separated. For example, 3 schemas give "?, ?, ?".
        return StringUtil.join(
                schemas,
                ", ",
                obj -> "?"
        );
    }

    /**
     * Creates a list of schemas repeated for the specified number of occurrences.
     * Used when the same schema list is needed in multiple SQL query parameter positions.
     *
     * @param schemas List of schemas to repeat
     * @param times   Number of times to repeat the schema list
     * @return List containing the schemas repeated the specified number of times
     */
    private List<String> repeatSchemas(List<String> schemas, int times) {
        // The whole list is appended repeatedly, not each schema in turn. [a, b] twice gives [a,
        // b, a, b], matching consecutive IN lists.
        List<String> params = new ArrayList<>(schemas.size() * times);

        for (int i = 0; i < times; i++) {
            params.addAll(schemas);
        }

        return params;
    }

    /**
     * Builds a fully qualified object name from row data.
     *
     * @param row             The database row containing object information
     * @param schemaColumn    Name of the schema column
     * @param objectNameColumn Name of the object name column
     * @return Fully qualified object name (schema.objectname or just objectname if no schema)
     */
    private String buildObjectName(Map<String, ?> row, String schemaColumn, String objectNameColumn) {
        String schema = (String) row.get(schemaColumn);
        // Falls back to the uppercase key when the driver returns uppercase column labels.
        if (schema == null) schema = (String) row.get(schemaColumn.toUpperCase());

        String object = (String) row.get(objectNameColumn);
        if (object == null) {
            object = (String) row.get(objectNameColumn.toUpperCase());
        }

        if (schema != null && object != null) {
            // Both parts are trimmed. A row without a schema yields a bare name, which never
            // equals the qualified name of the same object.
            return schema.trim() + "." + object.trim();
        } else if (object != null) {
            return object.trim();
        }

        // Returning null makes addDependencyEdges skip the row.
        return null;
    }

}
