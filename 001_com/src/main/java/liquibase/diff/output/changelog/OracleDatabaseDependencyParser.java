package liquibase.diff.output.changelog;

import com.dradedex.liquibase.ext.appdba.synonym.Synonym;
import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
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
 * Oracle-specific dependency parser using Oracle system catalogs for
 * dependency detection.
 */
public class OracleDatabaseDependencyParser implements DatabaseDependencyParser {

    /**
     * Cached set of function names referenced by virtual column expressions
     * of table columns. Populated during {@link #addSystemCatalogDependencies},
     * queried during {@link #getTypeRank} to place such functions before tables.
     * Names are stored in UPPERCASE for case-insensitive matching.
     */
    private final Set<String> functionsReferencedByTables = new HashSet<>();

    /**
     * The license check comes first, so without a valid pro license no Oracle database is
     * supported.
     */
    @Override
    public boolean supports(Database database) {
        // Only support Oracle databases with a valid pro license
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return false;
        }
        return database instanceof OracleDatabase;
    }

    /**
     * This follows the same snapshot, Oracle-check and swallow-on-error pattern as the other two
     * add methods.
     */
    @Override
    public void addViewDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        Scope.getCurrentScope().getLog(getClass()).fine("Querying Oracle system catalogs for view dependencies");

        try {
            // All catalog queries run against the database of the reference snapshot kept in the
            // current scope, not a database passed in.
            DatabaseSnapshot snapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            if (snapshot == null) {
                Scope.getCurrentScope().getLog(getClass()).warning("No reference snapshot available for Oracle view dependency detection");
                return;
            }

            Database database = snapshot.getDatabase();
            if (!(database instanceof OracleDatabase)) {
                Scope.getCurrentScope().getLog(getClass()).warning("Database is not Oracle for view dependency detection");
                return;
            }

            ExecutorService executorService = Scope.getCurrentScope().getSingleton(ExecutorService.class);
            Executor executor = executorService.getExecutor("jdbc", database);

            // The USER_DEPENDENCIES fallback selects the current user as OWNER, so dependents are
            // OWNER.NAME there too.
            List<Map<String, ?>> dependencies = queryForOracleViewDependencies(executor, schemas);

            for (Map<String, ?> row : dependencies) {
                String dependentName = buildObjectName(row, "OWNER", "NAME");
                String referencedName = buildObjectName(row, "REFERENCED_OWNER", "REFERENCED_NAME");

                if (dependentName != null && referencedName != null) {
                    // The referenced object goes first, so it is ordered before the object that
                    // depends on it.
                    graph.add(referencedName, dependentName);
                    Scope.getCurrentScope().getLog(getClass()).fine(String.format("Added Oracle view dependency: %s -> %s", referencedName, dependentName));
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed. Edges added before the failure stay in the
            // graph.
            Scope.getCurrentScope().getLog(getClass()).warning("Error querying Oracle view dependencies: " + e.getMessage());
        }
    }

    @Override
    public void addStoredProcedureDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        Scope.getCurrentScope().getLog(getClass()).fine("Querying Oracle system catalogs for stored procedure dependencies");

        try {
            DatabaseSnapshot snapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            if (snapshot == null) {
                Scope.getCurrentScope().getLog(getClass()).warning("No reference snapshot available for Oracle stored procedure dependency detection");
                return;
            }

            Database database = snapshot.getDatabase();
            if (!(database instanceof OracleDatabase)) {
                Scope.getCurrentScope().getLog(getClass()).warning("Database is not Oracle for stored procedure dependency detection");
                return;
            }

            ExecutorService executorService = Scope.getCurrentScope().getSingleton(ExecutorService.class);
            Executor executor = executorService.getExecutor("jdbc", database);

            // Functions and procedures are treated as dependents here, with views, functions or
            // procedures as what they depend on.
            List<Map<String, ?>> dependencies = queryForOracleFunctionDependencies(executor, schemas);

            for (Map<String, ?> row : dependencies) {
                String dependentName = buildObjectName(row, "OWNER", "NAME");
                String referencedName = buildObjectName(row, "REFERENCED_OWNER", "REFERENCED_NAME");

                if (dependentName != null && referencedName != null) {
                    graph.add(referencedName, dependentName);
                    Scope.getCurrentScope().getLog(getClass()).fine(String.format("Added Oracle function dependency: %s -> %s", referencedName, dependentName));
                }
            }
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning("Error querying Oracle stored procedure dependencies: " + e.getMessage());
        }
    }

    /**
     * The steps run in order: the dependency edges, then the DEFAULT-sequence edges, then the
     * function set that getTypeRank reads. So this must run before ranking for referenced
     * functions to rank 25.
     */
    @Override
    public void addSystemCatalogDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        Scope.getCurrentScope().getLog(getClass()).fine("Querying Oracle system catalogs for dependencies");

        try {
            // Get database connection from snapshot
            DatabaseSnapshot snapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            if (snapshot == null) {
                Scope.getCurrentScope().getLog(getClass()).warning("No reference snapshot available for Oracle dependency detection");
                return;
            }

            Database database = snapshot.getDatabase();
            if (!(database instanceof OracleDatabase)) {
                Scope.getCurrentScope().getLog(getClass()).warning("Database is not Oracle for dependency detection");
                return;
            }

            ExecutorService executorService = Scope.getCurrentScope().getSingleton(ExecutorService.class);
            Executor executor = executorService.getExecutor("jdbc", database);

            // Query Oracle system catalogs for dependencies
            List<Map<String, ?>> dependencies = queryForOracleDependencies(executor, schemas);

            // Rows whose owner and name are both missing give a null name and are skipped.
            for (Map<String, ?> row : dependencies) {
                String dependentName = buildObjectName(row, "OWNER", "NAME");
                String referencedName = buildObjectName(row, "REFERENCED_OWNER", "REFERENCED_NAME");

                // Rows where either side cannot be named are dropped rather than added with a null
                // key.
                if (dependentName != null && referencedName != null) {
                    // Edges point from the referenced object to the dependent one, using the
                    // OWNER.NAME keys built above.
                    graph.add(referencedName, dependentName);
                    Scope.getCurrentScope().getLog(getClass()).fine(String.format("Added Oracle dependency: %s -> %s", referencedName, dependentName));
                }
            }

            // Add table DEFAULT clause sequence dependencies
            addTableDefaultSequenceDependencies(graph, schemas, executor);

            // Pre-populate the set of functions referenced by virtual column
            // expressions so that getTypeRank() can place those functions
            // before tables in the output.
            populateFunctionsReferencedByTables(executor, schemas);
        } catch (Exception e) {
            // A failure in the main query skips both the DEFAULT-sequence scan and the function
            // set. getTypeRank then puts all stored logic after tables.
            Scope.getCurrentScope().getLog(getClass()).warning("Error querying Oracle system catalog dependencies: " + e.getMessage());
        }
    }

    /**
     * Add dependencies for sequences referenced in table DEFAULT clauses.
     * Table columns with "DEFAULT sequence_name.nextval" create dependencies on the sequence.
     */
    private void addTableDefaultSequenceDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas, Executor executor) {
        Scope.getCurrentScope().getLog(getClass()).fine("Querying ALL_TAB_COLUMNS for table DEFAULT sequence dependencies");

        // Pattern to match DEFAULT "SCHEMA"."SEQUENCE_NAME".NEXTVAL or DEFAULT "SEQUENCE".NEXTVAL
        Pattern fullyQualifiedPattern = Pattern.compile(
                "\"([^\"]+)\"\\.\"([^\"]+)\"\\.\"?NEXTVAL\"?",
                Pattern.CASE_INSENSITIVE
        );
        // Both patterns need the sequence name in double quotes. An unquoted default like
        // SEQ.NEXTVAL matches neither, and no edge is added.
        Pattern simplePattern = Pattern.compile(
                "\"([^\"]+)\"\\.\"?NEXTVAL\"?",
                Pattern.CASE_INSENSITIVE
        );

        try {
            List<Map<String, ?>> defaultColumns = queryForTableDefaultSequences(executor, schemas);

            for (Map<String, ?> row : defaultColumns) {
                String tableOwner = (String) row.get("OWNER");
                String tableName = (String) row.get("TABLE_NAME");
                Object dataDefaultObj = row.get("DATA_DEFAULT");

                // Rows missing the owner, the table or the default text are ignored.
                if (tableOwner == null || tableName == null || dataDefaultObj == null) {
                    continue;
                }

                // DATA_DEFAULT may arrive as a non-String object, so toString is used rather than
                // a cast.
                String dataDefault = dataDefaultObj.toString().trim();

                // Try fully qualified pattern first: "SCHEMA"."SEQUENCE_NAME".NEXTVAL
                String sequenceOwner = null;
                String sequenceName = null;

                // The fully qualified form must be tried first. On "S"."Q".NEXTVAL the simple
                // pattern would still find "Q".NEXTVAL and wrongly give the sequence the table's
                // owner.
                Matcher fullyQualifiedMatcher = fullyQualifiedPattern.matcher(dataDefault);
                if (fullyQualifiedMatcher.find()) {
                    sequenceOwner = fullyQualifiedMatcher.group(1);
                    sequenceName = fullyQualifiedMatcher.group(2);
                } else {
                    // Try simple pattern: "SEQUENCE".NEXTVAL (assume same schema as table)
                    Matcher simpleMatcher = simplePattern.matcher(dataDefault);
                    // A bare quoted sequence name is taken to be in the table's own schema.
                    if (simpleMatcher.find()) {
                        sequenceName = simpleMatcher.group(1);
                        sequenceOwner = tableOwner;
                    }
                }

                if (sequenceName != null) {
                    // Names are trimmed, so the keys match the OWNER.NAME form that
                    // buildObjectName produces.
                    String tableFullName = tableOwner.trim() + "." + tableName.trim();
                    String seqOwner = sequenceOwner != null ? sequenceOwner.trim() : tableOwner.trim();
                    String sequenceFullName = seqOwner + "." + sequenceName.trim();

                    // For example, a row with owner APP, table ORDERS and default
                    // "APP"."ORDER_SEQ".NEXTVAL adds the edge APP.ORDER_SEQ -> APP.ORDERS.
                    graph.add(sequenceFullName, tableFullName);
                    Scope.getCurrentScope().getLog(getClass()).fine(String.format(
                            "Added table DEFAULT sequence dependency: %s -> %s",
                            sequenceFullName, tableFullName
                    ));
                }
            }
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning("Error querying table DEFAULT sequence dependencies: " + e.getMessage());
        }
    }

    /**
     * Pattern to extract QUOTED function names from DATA_DEFAULT expressions of
     * virtual columns, such as {@code "FUNC_NAME"("COL_NAME")}.
     */
    static final Pattern VIRTUAL_COLUMN_FUNCTION_PATTERN = Pattern.compile(
            "\"([^\"]+)\"\\s*\\("
    );

    /**
     * Scans the table column catalog for virtual column data defaults and
     * extracts function names referenced in those expressions.
     */
    private void populateFunctionsReferencedByTables(Executor executor, List<String> schemas) {
        try {
            // Uses its own DBA-to-ALL fallback flag, separate from the dependency and
            // DEFAULT-sequence queries.
            List<Map<String, ?>> rows = queryForVirtualColumns(executor, schemas);
            for (Map<String, ?> row : rows) {
                Object dataDefaultObj = row.get("DATA_DEFAULT");
                if (dataDefaultObj == null) {
                    continue;
                }
                String dataDefault = dataDefaultObj.toString().trim();
                // Each default expression may add several names; one row does not stop at the
                // first match.
                extractFunctionNamesFromExpression(dataDefault);
            }
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                    "Error querying functions referenced by virtual columns: " + e.getMessage());
        }
    }

    /**
     * Extracts quoted function names from a DATA_DEFAULT expression and adds
     * them to {@link #functionsReferencedByTables}, skipping names with
     * SYS_ or BIN$ prefixes.
     *
     * @param expression the raw DATA_DEFAULT string of a virtual column
     */
    void extractFunctionNamesFromExpression(String expression) {
        // Null or empty expressions add nothing.
        if (expression == null || expression.isEmpty()) {
            return;
        }
        java.util.regex.Matcher matcher = VIRTUAL_COLUMN_FUNCTION_PATTERN.matcher(expression);
        while (matcher.find()) {
            // Names are uppercased here because isFunctionReferencedByTable uppercases too. For
            // example, "calc_tax"("AMOUNT") stores CALC_TAX. Any quoted identifier followed by "("
            // is captured, not only function calls.
            String candidateName = matcher.group(1).trim().toUpperCase();
            // Skip well-known Oracle built-in pseudo-column prefixes
            // that appear in DATA_DEFAULT but are not function references.
            if (candidateName.startsWith("SYS_") || candidateName.startsWith("BIN$")) {
                continue;
            }
            // The set is only ever added to. Names from earlier calls stay and keep affecting
            // getTypeRank for this instance.
            functionsReferencedByTables.add(candidateName);
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Function referenced by virtual column: " + candidateName);
        }
    }

    /**
     * Once cleared, later virtual-column queries on this instance go straight to ALL_TAB_COLS.
     */
    private boolean tryDbaTabCols = true;

    /**
     * Query DBA_TAB_COLS (falling back to ALL_TAB_COLS) for virtual columns that
     * have a non-null DATA_DEFAULT expression. Columns with VIRTUAL_COLUMN = 'YES'
     * store a computed expression in DATA_DEFAULT that may reference user-defined functions.
     *
     * @param executor the JDBC executor
     * @param schemas  the list of schemas to inspect
     * @return a list of rows with OWNER, TABLE_NAME, COLUMN_NAME and DATA_DEFAULT
     * @throws DatabaseException if the query fails
     */
    private List<Map<String, ?>> queryForVirtualColumns(Executor executor, List<String> schemas) throws DatabaseException {
        try {
            String viewName = tryDbaTabCols ? "DBA_TAB_COLS" : "ALL_TAB_COLS";
            // Every schema is embedded as a quoted literal, with escaping, and the literals are
            // OR-ed together.
            String ownerFilter = StringUtil.join(schemas, " OR ", (StringUtil.StringUtilFormatter<String>) obj -> "OWNER='" + escapeSqlLiteral(obj) + "'");
            String sql = "SELECT OWNER, TABLE_NAME, COLUMN_NAME, DATA_DEFAULT FROM " + viewName
                    + " WHERE VIRTUAL_COLUMN = 'YES' AND DATA_DEFAULT IS NOT NULL"
                    + " AND (" + ownerFilter + ")";
            return executor.queryForList(new RawParameterizedSqlStatement(sql));
        } catch (DatabaseException dbe) {
            String message = dbe.getMessage();
            // Only ORA-00942 on the first attempt triggers the fallback. Every other database
            // error is rethrown unchanged.
            if (message.contains("ORA-00942") && tryDbaTabCols) {
                Scope.getCurrentScope().getLog(getClass()).warning("Unable to query DBA_TAB_COLS for virtual columns. Switching to ALL_TAB_COLS");
                tryDbaTabCols = false;
                // The flag is cleared first, so this retry happens at most once.
                return queryForVirtualColumns(executor, schemas);
            }
            throw dbe;
        }
    }

    /**
     * Returns {@code true} if the given stored-logic object is a user-defined
     * function that is referenced by a virtual column expression.
     * <p>
     * These functions must be processed before the tables that depend on them.
     */
    private boolean isFunctionReferencedByTable(StoredDatabaseLogic storedLogic) {
        // This short-circuits before reading the name when no function was found.
        if (functionsReferencedByTables.isEmpty()) {
            return false;
        }
        String name = storedLogic.getName();
        if (name == null) {
            return false;
        }
        // The match is by name only, so a stored-logic object with this name in any schema ranks
        // 25.
        return functionsReferencedByTables.contains(name.toUpperCase());
    }

    /**
     * Once cleared, later DEFAULT-sequence queries on this instance use ALL_TAB_COLUMNS.
     */
    private boolean tryDbaTabColumns = true;

    /**
     * Query DBA_TAB_COLUMNS (falling back to ALL_TAB_COLUMNS) for table columns
     * that have a DEFAULT clause.
     * This is used to detect sequence dependencies in DEFAULT expressions.
     * 
     * @param executor the JDBC executor
     * @param schemas the list of schemas to inspect
     * @return a list of rows with OWNER, TABLE_NAME, COLUMN_NAME, and DATA_DEFAULT
     * @throws DatabaseException if the query fails
     */
    private List<Map<String, ?>> queryForTableDefaultSequences(Executor executor, List<String> schemas) throws DatabaseException {
        try {
            // The column names here are lower case. Oracle folds unquoted identifiers, so the
            // result keys are still OWNER, TABLE_NAME and DATA_DEFAULT.
            String viewName = tryDbaTabColumns ? "DBA_TAB_COLUMNS" : "ALL_TAB_COLUMNS";
            String sql = "SELECT owner, table_name, column_name, data_default FROM " + viewName +
                    " WHERE data_default IS NOT NULL AND (" + StringUtil.join(schemas, " OR ", (StringUtil.StringUtilFormatter<String>) obj -> "owner='" + escapeSqlLiteral(obj) + "'") + ")";
            return executor.queryForList(new RawParameterizedSqlStatement(sql));
        } catch (DatabaseException dbe) {
            String message = dbe.getMessage();
            // As with the virtual-column query, only the first ORA-00942 falls back; anything else
            // propagates to the caller, which logs it.
            if (message.contains("ORA-00942") && tryDbaTabColumns) {
                Scope.getCurrentScope().getLog(getClass()).warning("Unable to query DBA_TAB_COLUMNS. Switching to ALL_TAB_COLUMNS");
                tryDbaTabColumns = false;
                return queryForTableDefaultSequences(executor, schemas);
            }
            throw dbe;
        }
    }

    /**
     * Shared by all three DEPENDENCIES queries. The first ORA-00942 from any of them switches
     * every later dependency query on this instance to USER_DEPENDENCIES, and it never switches
     * back.
     */
    private boolean tryDbaDependencies = true;

    /**
     * Query Oracle system catalogs for dependency information.
     * Uses DBA_DEPENDENCIES, falling back to USER_DEPENDENCIES.
     */
    private List<Map<String, ?>> queryForOracleDependencies(Executor executor, List<String> schemas) throws DatabaseException {
        List<Map<String, ?>> rs;
        try {
            // Self-references are excluded by owner and name together, so same-named objects in
            // different schemas still produce edges.
            if (tryDbaDependencies) {
                // Filter out self-referential dependencies and BIN$ objects
                String sql = "select OWNER, NAME, REFERENCED_OWNER, REFERENCED_NAME from DBA_DEPENDENCIES where REFERENCED_OWNER != 'SYS'" +
                        " AND NOT(NAME LIKE 'BIN$%') AND NOT(OWNER = REFERENCED_OWNER AND NAME = REFERENCED_NAME)" +
                        " AND (" + StringUtil.join(schemas, " OR ", (StringUtil.StringUtilFormatter<String>) obj -> "OWNER='" + escapeSqlLiteral(obj) + "'") + ")";
                rs = executor.queryForList(new RawParameterizedSqlStatement(sql));
            } else {
                // USER_DEPENDENCIES has no OWNER column, so the current user is selected as OWNER
                // and buildObjectName yields OWNER.NAME on both sides. The schema
                // filter moves to REFERENCED_OWNER, and the self-reference test compares names
                // only.
                String sql = "select USER as OWNER, NAME, REFERENCED_OWNER, REFERENCED_NAME from USER_DEPENDENCIES where REFERENCED_OWNER != 'SYS'" +
                        " AND NOT(NAME LIKE 'BIN$%') AND NOT(NAME = REFERENCED_NAME)" +
                        " AND (" + StringUtil.join(schemas, " OR ", (StringUtil.StringUtilFormatter<String>) obj -> "REFERENCED_OWNER='" + escapeSqlLiteral(obj) + "'") + ")";
                rs = executor.queryForList(new RawParameterizedSqlStatement(sql));
            }
            return rs;
        } catch (DatabaseException dbe) {
            String message = dbe.getMessage();
            if (message.contains("ORA-00942") && tryDbaDependencies) {
                Scope.getCurrentScope().getLog(getClass()).warning("Unable to query DBA_DEPENDENCIES table. Switching to USER_DEPENDENCIES");
                tryDbaDependencies = false;
                // The flag is cleared before retrying, so this recursion runs at most once. A
                // second ORA-00942 is wrapped and thrown.
                return queryForOracleDependencies(executor, schemas);
            }
            // Non-fallback errors are wrapped, and the calling add*Dependencies method logs them.
            throw new DatabaseException(dbe);
        }
    }

    /**
     * Query Oracle system catalogs specifically for VIEW dependencies
     */
    private List<Map<String, ?>> queryForOracleViewDependencies(Executor executor, List<String> schemas) throws DatabaseException {
        List<Map<String, ?>> rs;
        try {
            // Restricted to views whose referenced object is a view, function or procedure.
            // References to tables and sequences are left to the general query.
            if (tryDbaDependencies) {
                // Filter for VIEW type objects only - dependent on views, functions, or procedures
                // Filter out self-referential dependencies and BIN$ objects
                String sql = "select OWNER, NAME, TYPE, REFERENCED_OWNER, REFERENCED_NAME, REFERENCED_TYPE from DBA_DEPENDENCIES " +
                        "where REFERENCED_OWNER != 'SYS' AND NOT(NAME LIKE 'BIN$%') AND NOT(OWNER = REFERENCED_OWNER AND NAME = REFERENCED_NAME) " +
                        "AND TYPE = 'VIEW' AND REFERENCED_TYPE IN ('VIEW', 'FUNCTION', 'PROCEDURE') " +
                        "AND (" + StringUtil.join(schemas, " OR ", (StringUtil.StringUtilFormatter<String>) obj -> "OWNER='" + escapeSqlLiteral(obj) + "'") + ")";
                rs = executor.queryForList(new RawParameterizedSqlStatement(sql));
            } else {
                // USER_DEPENDENCIES has no OWNER column, so the current user is selected as OWNER.
                String sql = "select USER as OWNER, NAME, REFERENCED_OWNER, REFERENCED_NAME, TYPE, REFERENCED_TYPE from USER_DEPENDENCIES " +
                        "where REFERENCED_OWNER != 'SYS' AND NOT(NAME LIKE 'BIN$%') AND NOT(NAME = REFERENCED_NAME) " +
                        "AND TYPE = 'VIEW' AND REFERENCED_TYPE IN ('VIEW', 'FUNCTION', 'PROCEDURE') " +
                        "AND (" + StringUtil.join(schemas, " OR ", (StringUtil.StringUtilFormatter<String>) obj -> "REFERENCED_OWNER='" + escapeSqlLiteral(obj) + "'") + ")";
                rs = executor.queryForList(new RawParameterizedSqlStatement(sql));
            }
            return rs;
        } catch (DatabaseException dbe) {
            String message = dbe.getMessage();
            if (message.contains("ORA-00942") && tryDbaDependencies) {
                Scope.getCurrentScope().getLog(getClass()).warning("Unable to query DBA_DEPENDENCIES for view dependencies. Switching to USER_DEPENDENCIES");
                tryDbaDependencies = false;
                return queryForOracleViewDependencies(executor, schemas);
            }
            throw new DatabaseException(dbe);
        }
    }

    /**
     * Query Oracle system catalogs specifically for FUNCTION/PROCEDURE dependencies.
     * Captures procedures/functions that depend on other views, functions, or procedures.
     */
    private List<Map<String, ?>> queryForOracleFunctionDependencies(Executor executor, List<String> schemas) throws DatabaseException {
        List<Map<String, ?>> rs;
        try {
            // Only functions and procedures as dependents. Package bodies, triggers and other
            // types are not picked up by this query.
            if (tryDbaDependencies) {
                String sql = "select OWNER, NAME, TYPE, REFERENCED_OWNER, REFERENCED_NAME, REFERENCED_TYPE from DBA_DEPENDENCIES " +
                        "where REFERENCED_OWNER != 'SYS' AND NOT(NAME LIKE 'BIN$%') AND NOT(OWNER = REFERENCED_OWNER AND NAME = REFERENCED_NAME) " +
                        "AND TYPE IN ('FUNCTION', 'PROCEDURE') AND REFERENCED_TYPE IN ('VIEW', 'FUNCTION', 'PROCEDURE') " +
                        "AND (" + StringUtil.join(schemas, " OR ", (StringUtil.StringUtilFormatter<String>) obj -> "OWNER='" + escapeSqlLiteral(obj) + "'") + ")";
                rs = executor.queryForList(new RawParameterizedSqlStatement(sql));
            } else {
                String sql = "select USER as OWNER, NAME, REFERENCED_OWNER, REFERENCED_NAME, TYPE, REFERENCED_TYPE from USER_DEPENDENCIES " +
                        "where REFERENCED_OWNER != 'SYS' AND NOT(NAME LIKE 'BIN$%') AND NOT(NAME = REFERENCED_NAME) " +
                        "AND TYPE IN ('FUNCTION', 'PROCEDURE') AND REFERENCED_TYPE IN ('VIEW', 'FUNCTION', 'PROCEDURE') " +
                        "AND (" + StringUtil.join(schemas, " OR ", (StringUtil.StringUtilFormatter<String>) obj -> "REFERENCED_OWNER='" + escapeSqlLiteral(obj) + "'") + ")";
                rs = executor.queryForList(new RawParameterizedSqlStatement(sql));
            }
            return rs;
        } catch (DatabaseException dbe) {
            String message = dbe.getMessage();
            if (message.contains("ORA-00942") && tryDbaDependencies) {
                Scope.getCurrentScope().getLog(getClass()).warning("Unable to query DBA_DEPENDENCIES for function dependencies. Switching to USER_DEPENDENCIES");
                tryDbaDependencies = false;
                return queryForOracleFunctionDependencies(executor, schemas);
            }
            throw new DatabaseException(dbe);
        }
    }

    /**
     * Escape a value for use inside a single-quoted SQL string literal
     */
    private static String escapeSqlLiteral(String value) {
        // Doubles embedded single quotes, so O'NEIL becomes O''NEIL. String.valueOf turns a null
        // schema into the text "null".
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Build object name from query result row
     */
    private String buildObjectName(Map<String, ?> row, String ownerColumn, String nameColumn) {
        // The row values must be Strings, or the cast throws. Surrounding whitespace is trimmed
        // before joining.
        String owner = (String) row.get(ownerColumn);
        String name = (String) row.get(nameColumn);

        // With both present the key is OWNER.NAME, for example APP.ORDERS. With only a name it is
        // the bare name.
        if (owner != null && name != null) {
            return owner.trim() + "." + name.trim();
        } else if (name != null) {
            return name.trim();
        }

        // If only the owner is present, or neither value is, the result is null and callers skip
        // the row.
        return null;
    }

    @Override
    public void calculateDependencyLevels(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        // Intentionally a no-op. Ordering comes from getTypeRank, together with the graph edges
        // added elsewhere.
        Scope.getCurrentScope().getLog(getClass()).fine("Oracle dependency levels calculated via type ranking system");
        // Type ranking provides the ordering
    }

    /**
     * Get type rank for Oracle-specific objects.
     */
    @Override
    public int getTypeRank(DatabaseObject obj) {
        // Lower ranks come first. Seq 20, referenced functions 25, tables 30, PK 33, unique 34,
        // index 35, FK 40, other stored logic 45, unmatched types 50, views 80, synonyms 85,
        // triggers 90, null 99.
        if (obj == null) {
            return 99; // Lowest priority
        }

        // Ranked below tables, so a sequence used in a column DEFAULT exists before its table.
        if (obj instanceof Sequence) {
            // SEQUENCEs rank 20 to ensure creation before any tables that might reference them
            return 20;
        }

        if (obj instanceof Table) {
            // TABLEs rank 30 to come before any stored procedures that might operate on them
            return 30;
        }

        // Constraints and indexes fall between tables (30) and other stored logic (45). Foreign
        // keys come last of these, after the keys they point to.
        if (obj instanceof PrimaryKey) return 33;
        if (obj instanceof UniqueConstraint) return 34;
        if (obj instanceof Index) return 35;
        if (obj instanceof ForeignKey) return 40;

        // This is checked before the StoredDatabaseLogic branch, so a Trigger always ranks 90 and
        // never 25 or 45.
        if (obj instanceof Trigger) return 90;

        // User-defined functions referenced by virtual column expressions
        // must be created BEFORE those tables.
        // Give them rank 25 – after SEQUENCEs (20) but before TABLEs (30).
        // All OTHER stored-logic objects (procedures, packages, unreferenced functions,
        // etc.) are placed AFTER tables.
        if (obj instanceof StoredDatabaseLogic) {
            // If populateFunctionsReferencedByTables failed or found nothing, the set is empty and
            // every stored-logic object ranks 45.
            if (isFunctionReferencedByTable((StoredDatabaseLogic) obj)) {
                return 25; // Run table-referenced functions before tables
            }
            return 45; // Other stored logic runs after tables
        }

        if (obj instanceof View) return 80;
        if (obj instanceof Synonym) return 85;

        // Any type not listed above lands here, after stored logic but before views.
        return 50;
    }
}
