/*
 * Rebuilds a DB2 CREATE FUNCTION or CREATE PROCEDURE statement from catalog rows instead of from
 * stored source text. generateRoutineBody reads the routine's row from SYSIBM.SYSROUTINES, the
 * declaration step then reads its parameters from SYSIBM.SYSPARMS, and a fixed run of append steps
 * turns catalog columns into clauses. Each appender writes its own leading space and adds nothing
 * when its column is null or blank or holds the value it treats as the default, so the clauses
 * join up in call order. The routine is picked out by the example object's name and schema
 * together with the F or P routine type chosen at construction.
 */
package com.dradedex.liquibase.ext.storedlogic.storedproc;

import com.dradedex.liquibase.ext.storedlogic.function.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.datatype.DataTypeFactory;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.Scope;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.core.DataType;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.StringUtil;

public class Db2ZosExternalRoutineGenerator {

    /**
     * The routine being described; both catalog queries and the generated name use its name and
     * schema.
     */
    private final StoredDatabaseLogic<?> example;
    private final Database database;
    /**
     * Catalog ROUTINETYPE filter used by both queries: "F" when the example is a Function, "P" for
     * anything else.
     */
    private final String routineType;

    public Db2ZosExternalRoutineGenerator(StoredDatabaseLogic<?> example, Database database) {
        this.example = example;
        this.database = database;
        if (example instanceof Function) {
            this.routineType = "F";
        } else {
            this.routineType = "P";
        }
    }

    /**
     * Returns an empty string when the catalog has no matching routine row, so callers can tell
     * that no statement was produced. Otherwise the output starts with CREATE, then type, name and
     * parameter list, then the option clauses in the fixed order below.
     */
    public String generateRoutineBody() throws DatabaseException {
        StringBuilder body = new StringBuilder();

        Map<String, ?> routineOptions = getRoutineOptions();

        if ((routineOptions == null)
                || routineOptions.isEmpty()) {
            return body.toString();
        }

        body.append("CREATE");
        // Has to run first after CREATE, because the clauses that follow belong after the routine
        // type, name and parameter list.
        appendDeclaration(body, routineOptions);

        appendLanguage(body, routineOptions);

        appendParameterStyle(body, routineOptions);

        appendExternalName(body, routineOptions);

        appendDynamicResultSets(body, routineOptions);

        appendDeterministic(body, routineOptions);

        appendFenced(body, routineOptions);

        appendSqlDataAccess(body, routineOptions);

        appendCollid(body, routineOptions);

        appendExternalAction(body, routineOptions);

        appendPackagePath(body, routineOptions);

        appendFinalCall(body, routineOptions);

        appendScratchpad(body, routineOptions);

        appendDisallowParallel(body, routineOptions);

        appendDbinfo(body, routineOptions);

        appendCardinality(body, routineOptions);

        appendLimit(body, routineOptions);

        appendStayResident(body, routineOptions);

        appendProgramType(body, routineOptions);

        appendSecurity(body, routineOptions);

        appendRunOptions(body, routineOptions);

        appendSpecialRegisters(body, routineOptions);

        appendWlmEnvironment(body, routineOptions);

        appendFailures(body, routineOptions);

        appendSpecificName(body, routineOptions);

        appendCommitOnReturn(body, routineOptions);

        appendDebugMode(body, routineOptions);

        return body.toString();
    }

    /**
     * Builds the lookup by matching the SCHEMA column against the catalog name of the example's
     * schema, and the NAME column against the example's name. Only the first returned row is used;
     * with no rows the result is null.
     */
    private Map<String, ?> getRoutineOptions() throws DatabaseException {
        String sql = new StringBuilder()
                .append("SELECT * FROM SYSIBM.SYSROUTINES where ")
                .append("SCHEMA='")
                .append(escapeLiteral(example.getSchema().getCatalogName()))
                .append("' ")
                .append("AND ROUTINETYPE = '")
                .append(routineType)
                .append("' ")
                .append("AND NAME='")
                .append(escapeLiteral(example.getName()))
                .append("'")
                .toString();
        // Runs the query through the jdbc executor of the current Liquibase scope, which returns
        // each row as a map keyed by column name.
        List<Map<String, ?>> list = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                .getExecutor("jdbc", database)
                .queryForList(new RawSqlStatement(sql));

        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Uses the same schema, type and name filters as the routine lookup. ORDER BY ORDINAL keeps
     * the parameters in declaration order, and the parameter lists are built in that order.
     */
    private List<Map<String, ?>> getRoutineParams() throws DatabaseException {
        String sql = new StringBuilder()
                .append("select PARMNAME, ROWTYPE, TYPENAME,LENGTH, SCALE ")
                .append(" from SYSIBM.SYSPARMS")
                .append(" where ").append("SCHEMA='")
                .append(escapeLiteral(example.getSchema().getCatalogName()))
                .append("' ").append("AND ROUTINETYPE = '")
                .append(routineType)
                .append("' ")
                .append("AND NAME='")
                .append(escapeLiteral(example.getName()))
                .append("' ")
                .append("ORDER BY ORDINAL")
                .toString();
        return Scope.getCurrentScope().getSingleton(ExecutorService.class)
                .getExecutor("jdbc", database)
                .queryForList(new RawSqlStatement(sql));
    }

    // Doubles single quotes so the value is safe inside a SQL string literal
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Chooses FUNCTION or PROCEDURE from routineType and appends the schema-qualified name and the
     * parameter text. Function parameters also need the routine row, because it holds the return
     * shape.
     */
    private void appendDeclaration(StringBuilder body, Map<String, ?> routineOptions)
            throws DatabaseException {

        List<Map<String, ?>> routineParams = getRoutineParams();
        final String type;
        final String params;
        if ("F".equalsIgnoreCase(routineType)) {
            type = " FUNCTION ";
            params = getFunctionParams(routineParams, routineOptions);
        } else {
            type = " PROCEDURE ";
            params = getProcedureParams(routineParams);
        }

        body.append(type)
                .append(getName())
                .append(params);
    }

    /**
     * Sorts each catalog parameter row by ROWTYPE: P rows are inputs, C rows are result columns, S
     * rows are parameters of a source function, and any other code is dropped. For example, one P
     * row named X and one C row, both of which render as INTEGER, in a routine whose FUNCTION_TYPE
     * is not T and that has no SOURCESPECIFIC, give " (X INTEGER) RETURNS INTEGER".
     */
    private String getFunctionParams(List<Map<String, ?>> routineParams, Map<String, ?> routineOptions) {
        List<String> inParams = new ArrayList<>();
        List<String> outParams = new ArrayList<>();
        List<String> sourceParams = new ArrayList<>();

        for (Map<String, ?> routineParam : routineParams) {
            String rowType = (String) routineParam.get("ROWTYPE");
            switch (rowType) {
            case "P":
                inParams.add(getParam(routineParam));
                break;
            case "C":
                outParams.add(getParam(routineParam));
                break;
            case "S":
                sourceParams.add(getParam(routineParam));
                break;
            default:
            }
        }

        String in = new StringBuilder(" (")
                .append(StringUtil.join(inParams, ","))
                .append(")")
                .toString();
        String out = getOutput(outParams, sourceParams, routineOptions);
        return new StringBuilder()
                .append(in)
                .append(" ")
                .append(out)
                .toString();
    }

    /**
     * Maps ROWTYPE P to IN and O to OUT; every other code becomes INOUT. For example, a P row
     * named ID of a type that renders as INTEGER becomes "IN ID INTEGER", and rows are joined with
     * commas inside parentheses.
     */
    private String getProcedureParams(List<Map<String, ?>> routineParams) {
        List<String> params = new ArrayList<>();
        for (Map<String, ?> routineParam : routineParams) {
            String name = getString(routineParam, "PARMNAME");
            String rowType = getString(routineParam, "ROWTYPE");
            String param = "";

            if ("P".equals(rowType)) {
                param += "IN ";
            } else if ("O".equals(rowType)) {
                param += "OUT ";
            } else {
                param += "INOUT ";
            }

            if (name != null) {
                param += name + " ";
            }

            param += getDataType(routineParam);
            params.add(param);
        }

        return new StringBuilder(" (")
                .append(StringUtil.join(params, ","))
                .append(")")
                .toString();
    }

    /**
     * FUNCTION_TYPE T gives a RETURNS TABLE list built from all result columns. Any other type
     * returns only the first result column and, when SOURCESPECIFIC is set, adds a SOURCE clause
     * with an optional schema prefix and the source parameter list.
     */
    private String getOutput(List<String> outParams, List<String> sourceParams,
            Map<String, ?> routineOptions) {
        String out = "";
        String functionType = (String) routineOptions.get("FUNCTION_TYPE");

        if ("T".equals(functionType)) {
            out += "RETURNS TABLE("
                    + StringUtil.join(outParams, ",")
                    + ")";
        } else {
            out += "RETURNS " + outParams.get(0);
            String source = getString(routineOptions, "SOURCESPECIFIC");
            if (source != null) {
                out += " SOURCE ";
                String sourceSchema = getString(routineOptions, "SOURCESCHEMA");
                if (sourceSchema != null) {
                    out += sourceSchema + ".";
                }
                out += source;
                out += " (" + StringUtil.join(sourceParams, ",") + ")";
            }
        }
        return out;
    }

    /**
     * Produces "NAME TYPE", or only the type when PARMNAME is absent or blank.
     */
    private String getParam(Map<String, ?> routineParams) {
        String param = "";
        String name = getString(routineParams, "PARMNAME");

        if (name != null) {
            param += name + " ";
        }
        param += getDataType(routineParams);
        return param;
    }

    /**
     * LENGTH becomes the column size, and SCALE is applied as decimal digits only when it is
     * non-zero. For example, DECIMAL with LENGTH 9 and SCALE 2 carries 2 decimal digits, while
     * SCALE 0 leaves only the size. DataTypeFactory then converts the type into this database's
     * SQL spelling.
     */
    private String getDataType(Map<String, ?> routineParams) {
        DataType dataType = new DataType(getString(routineParams, "TYPENAME"));
        dataType.setColumnSize((Integer) routineParams.get("LENGTH"));
        Integer scale = (Integer) routineParams.get("SCALE");
        if (scale != 0) {
            dataType.setDecimalDigits(scale);
        }
        return DataTypeFactory.getInstance()
                .from(dataType, database)
                .toDatabaseDataType(database)
                .toSql();
    }

    /**
     * Prefixes the schema name when the example has a schema, e.g. schema S and name R give "S.R".
     */
    private String getName() {
        String name = example.getName();
        if (example.getSchema() != null) {
            name = example.getSchema().getName() + "." + name;
        }
        return name;
    }

    private void appendLanguage(StringBuilder body, Map<String, ?> routineOptions) {
        String language = getString(routineOptions, "LANGUAGE");
        if (language != null) {
            body.append(" LANGUAGE ").append(language);
        }
    }

    /**
     * Maps the one-letter catalog codes D, G, J and N to the SQL, GENERAL, JAVA and GENERAL WITH
     * NULLS keywords.
     */
    private void appendParameterStyle(StringBuilder body, Map<String, ?> routineOptions) {
        String style = getString(routineOptions, "PARAMETER_STYLE");
        if (style != null) {
            body.append(" PARAMETER STYLE ");
            switch (style) {
            case "D":
                body.append("SQL");
                break;
            case "G":
                body.append("GENERAL");
                break;
            case "J":
                body.append("JAVA");
                break;
            case "N":
                body.append("GENERAL WITH NULLS");
                break;
            default:
            }
        }
    }

    private void appendExternalName(StringBuilder body, Map<String, ?> routineOptions) {
        String externalName = getString(routineOptions, "EXTERNAL_NAME");
        if (externalName != null) {
            // The value is placed between single quotes exactly as read from the catalog.
            body.append(" EXTERNAL NAME '")
                    .append(externalName)
                    .append("'");
        }
    }

    private void appendDynamicResultSets(StringBuilder body, Map<String, ?> routineOptions) {
        String resultSets = getString(routineOptions, "RESULT_SETS");
        // Skipped when the column is absent or equals "0"; a value of 2 adds " DYNAMIC RESULT SETS
        // 2".
        if (isNotDefault(resultSets, "0")) {
            body.append(" DYNAMIC RESULT SETS ").append(resultSets);
        }
    }

    private void appendDeterministic(StringBuilder body, Map<String, ?> routineOptions) {
        String deterministic = getString(routineOptions, "DETERMINISTIC");
        if (isEnabled(deterministic)) {
            body.append(" DETERMINISTIC");
        }
    }

    private void appendFenced(StringBuilder body, Map<String, ?> routineOptions) {
        String fenced = getString(routineOptions, "FENCED");
        // Any non-blank FENCED value adds the keyword; the code does not check what the value is.
        if (fenced != null) {
            body.append(" FENCED");
        }
    }

    /**
     * Maps the codes C, M, N and R to their SQL data access clauses; other codes add nothing.
     */
    private void appendSqlDataAccess(StringBuilder body, Map<String, ?> routineOptions) {
        String sqlDataAccess = getString(routineOptions, "SQL_DATA_ACCESS");
        if (sqlDataAccess != null) {
            switch (sqlDataAccess) {
            case "C":
                body.append(" CONTAINS SQL");
                break;
            case "M":
                body.append(" MODIFIES SQL DATA");
                break;
            case "N":
                body.append(" NO SQL");
                break;
            case "R":
                body.append(" READS SQL DATA");
                break;
            default:
            }
        }
    }

    private void appendCollid(StringBuilder body, Map<String, ?> routineOptions) {
        String collId = getString(routineOptions, "COLLID");
        if (collId != null) {
            body.append(" COLLID ").append(collId);
        }
    }

    private void appendExternalAction(StringBuilder body, Map<String, ?> routineOptions) {
        String externalAction = getString(routineOptions, "EXTERNAL_ACTION");
        // Written only for code N; any other value adds nothing, so the statement keeps the
        // database's own setting.
        if (isDefault(externalAction, "N")) {
            body.append(" NO EXTERNAL ACTION");
        }
    }

    private void appendPackagePath(StringBuilder body, Map<String, ?> routineOptions) {
        String packagePath = getString(routineOptions, "PACKAGEPATH");
        if (packagePath != null) {
            body.append(" PACKAGE PATH ").append(packagePath);
        }
    }

    private void appendFinalCall(StringBuilder body, Map<String, ?> routineOptions) {
        String finalCall = getString(routineOptions, "FINAL_CALL");
        if (isEnabled(finalCall)) {
            body.append(" FINAL CALL");
        }
    }

    private void appendScratchpad(StringBuilder body, Map<String, ?> routineOptions) {
        String scratchpad = getString(routineOptions, "SCRATCHPAD");
        if (isEnabled(scratchpad)) {
            // The length is read from a second column, SCRATCHPAD_LENGTH, only when SCRATCHPAD is
            // Y.
            body.append(" SCRATCHPAD ").append(getString(routineOptions, "SCRATCHPAD_LENGTH"));
        }
    }

    private void appendDisallowParallel(StringBuilder body, Map<String, ?> routineOptions) {
        String parallel = getString(routineOptions, "PARALLEL");
        // Written only for code D; any other value adds nothing.
        if (isDefault(parallel, "D")) {
            body.append(" DISALLOW PARALLEL");
        }
    }

    private void appendDbinfo(StringBuilder body, Map<String, ?> routineOptions) {
        String dbinfo = getString(routineOptions, "DBINFO");
        if (isEnabled(dbinfo)) {
            body.append(" DBINFO");
        }
    }

    private void appendCardinality(StringBuilder body, Map<String, ?> routineOptions) {
        String cardinality = getString(routineOptions, "CARDINALITY");
        if (isNotDefault(cardinality, "-1.0")) {
            // The catalog value is compared as text against "-1.0" and then cut to an integer,
            // e.g. "100.0" parses to 100.0 and is written as " CARDINALITY 100".
            body.append(" CARDINALITY ").append(Float.valueOf(cardinality).intValue());
        }
    }

    private void appendLimit(StringBuilder body, Map<String, ?> routineOptions) {
        String asutime = getString(routineOptions, "ASUTIME");
        // ASUTIME "0" is treated as no limit and skipped; 500 gives " ASUTIME LIMIT 500".
        if (isNotDefault(asutime, "0")) {
            body.append(" ASUTIME LIMIT ").append(asutime);
        }
    }

    private void appendStayResident(StringBuilder body, Map<String, ?> routineOptions) {
        String stayResident = getString(routineOptions, "STAYRESIDENT");
        if (isEnabled(stayResident)) {
            body.append(" STAY RESIDENT YES");
        }
    }

    private void appendProgramType(StringBuilder body, Map<String, ?> routineOptions) {
        String programType = getString(routineOptions, "PROGRAM_TYPE");
        // Only code M produces a clause.
        if (isDefault(programType, "M")) {
            body.append(" PROGRAM TYPE MAIN");
        }
    }

    private void appendSecurity(StringBuilder body, Map<String, ?> routineOptions) {
        String security = getString(routineOptions, "EXTERNAL_SECURITY");
        // Code D and a missing value add nothing; U writes USER and C writes DEFINER after
        // SECURITY.
        if (isNotDefault(security, "D")) {
            body.append(" SECURITY ");
            if ("U".equals(security)) {
                body.append("USER");
            } else if ("C".equals(security)) {
                body.append("DEFINER");
            }
        }
    }

    private void appendRunOptions(StringBuilder body, Map<String, ?> routineOptions) {
        String runOptions = getString(routineOptions, "RUNOPTS");
        if (runOptions != null) {
            body.append(" RUN OPTIONS ").append(runOptions);
        }
    }

    private void appendSpecialRegisters(StringBuilder body, Map<String, ?> routineOptions) {
        String specialRegisters = getString(routineOptions, "SPECIAL_REGS");
        // Only code D produces a clause.
        if (isDefault(specialRegisters, "D")) {
            body.append(" DEFAULT SPECIAL REGISTERS");
        }
    }

    private void appendWlmEnvironment(StringBuilder body, Map<String, ?> routineOptions) {
        String environment = getString(routineOptions, "WLM_ENVIRONMENT");
        if (environment != null) {
            body.append(" WLM ENVIRONMENT ").append(environment);
        }
    }

    private void appendFailures(StringBuilder body, Map<String, ?> routineOptions) {
        String maxFailures = getString(routineOptions, "MAX_FAILURE");
        // "-1" is skipped; "3" gives " STOP AFTER 3 FAILURES".
        if (isNotDefault(maxFailures, "-1")) {
            body.append(" STOP AFTER ").append(maxFailures).append(" FAILURES");
        }
    }

    private void appendSpecificName(StringBuilder body, Map<String, ?> routineOptions) {
        String specificName = getString(routineOptions, "SPECIFICNAME");
        if (specificName != null) {
            // The specific name is left out when it equals the routine's own name.
            if (!specificName.equals(example.getName())) {
                body.append(" SPECIFIC ").append(specificName);
            }
        }
    }

    private void appendCommitOnReturn(StringBuilder body, Map<String, ?> routineOptions) {
        String commitOnReturn = getString(routineOptions, "COMMIT_ON_RETURN");
        if (isEnabled(commitOnReturn)) {
            body.append(" COMMIT ON RETURN YES");
        }
    }

    /**
     * Codes 0, 1 and N choose DISALLOW, ALLOW or DISABLE, and " DEBUG MODE" is then added for any
     * non-null value.
     */
    private void appendDebugMode(StringBuilder body, Map<String, ?> routineOptions) {
        String debugMode = getString(routineOptions, "DEBUG_MODE");
        if (debugMode != null) {
            switch (debugMode) {
            case "0":
                body.append(" DISALLOW");
                break;
            case "1":
                body.append(" ALLOW");
                break;
            case "N":
                body.append(" DISABLE");
                break;
            default:
            }
            body.append(" DEBUG MODE");
        }
    }

    /**
     * Turns any column value into text and trims it, so a whitespace-only value becomes null and
     * counts as absent. A numeric 0 becomes "0", which the default checks can compare against.
     */
    private String getString(Map<String, ?> routineOptions, String name) {
        Object value = routineOptions.get(name);
        return value != null ? StringUtil.trimToNull(String.valueOf(value)) : null;
    }

    /**
     * A missing value counts as the default, so optional clauses are left out when their column is
     * null.
     */
    private boolean isNotDefault(String value, String defaultValue) {
        if (value != null) {
            if (!defaultValue.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Also false for null, so a clause that depends on one particular code is left out when the
     * column is missing.
     */
    private boolean isDefault(String value, String defaultValue) {
        if (value != null) {
            if (defaultValue.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Y is the only value that counts as on; N, null and every other value count as off.
     */
    private boolean isEnabled(String value) {
        return isDefault(value, "Y");
    }
}
