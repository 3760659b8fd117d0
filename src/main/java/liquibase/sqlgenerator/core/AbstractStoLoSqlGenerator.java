package liquibase.sqlgenerator.core;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.statement.SqlStatement;
import liquibase.structure.core.Catalog;
import liquibase.util.StringClauses;

/**
 * Helpers of the stored-logic SQL generators that liquibase-core 4.33.0 lacks: the CREATE to ALTER
 * rewrite for SQL Server's replace, the SET statements split out of a SQL Server body, and the
 * USE [catalog] sets around the SQL (the catalog form of CreateProcedureGenerator's
 * surroundWithSchemaSets).
 */
public abstract class AbstractStoLoSqlGenerator<T extends SqlStatement> extends AbstractSqlGenerator<T> {

    private static final Pattern LEADING_SET = Pattern.compile("^\\s*(SET\\s+[^;\\r\\n]*)(?:;|\\r?\\n\\s*GO\\b|\\r?\\n)", Pattern.CASE_INSENSITIVE);
    private static final Pattern TRAILING_SET = Pattern.compile("(?:\\r?\\n\\s*GO\\s*|;\\s*)\\r?\\n\\s*(SET\\s+[^;\\r\\n]*);?\\s*(?:\\r?\\n\\s*GO\\s*)?$", Pattern.CASE_INSENSITIVE);

    /**
     * True when the first CREATE of the statement is followed by OR ALTER or OR REPLACE.
     */
    protected boolean isCreateOrAlterStatement(StringClauses statement) {
        StringClauses.ClauseIterator iterator = statement.getClauseIterator();
        Object next = iterator.hasNext() ? iterator.nextNonWhitespace() : null;
        while (next != null && !next.toString().equalsIgnoreCase("CREATE") && iterator.hasNext()) {
            next = iterator.nextNonWhitespace();
        }
        if (next == null || !next.toString().equalsIgnoreCase("CREATE") || !iterator.hasNext()) {
            return false;
        }
        Object or = iterator.nextNonWhitespace();
        if (or == null || !or.toString().equalsIgnoreCase("OR") || !iterator.hasNext()) {
            return false;
        }
        Object what = iterator.nextNonWhitespace();
        return what != null && (what.toString().equalsIgnoreCase("ALTER") || what.toString().equalsIgnoreCase("REPLACE"));
    }

    /**
     * Replaces the first CREATE by ALTER, unless the statement is already CREATE OR ALTER / OR
     * REPLACE.
     */
    protected void replaceCreateByAlterIfNotCreateOrReplaceStatement(StringClauses statement) {
        if (isCreateOrAlterStatement(statement)) {
            return;
        }
        StringClauses.ClauseIterator iterator = statement.getClauseIterator();
        while (iterator.hasNext()) {
            Object next = iterator.nextNonWhitespace();
            if (next != null && next.toString().equalsIgnoreCase("CREATE")) {
                iterator.replace("ALTER");
                return;
            }
        }
    }

    /**
     * On SQL Server with a catalog: USE [catalog] before the SQL and USE [default catalog] after.
     */
    public static void surroundWithCatalogSets(List<Sql> sql, String catalogName, Database database) {
        if (!(database instanceof MSSQLDatabase) || catalogName == null || catalogName.isEmpty()) {
            return;
        }
        sql.add(0, new UnparsedSql("USE " + database.escapeObjectName(catalogName, Catalog.class)));
        if (database.getDefaultCatalogName() != null) {
            sql.add(new UnparsedSql("USE " + database.escapeObjectName(database.getDefaultCatalogName(), Catalog.class)));
        }
    }

    /**
     * Splits the SET statements that stand before and after the CREATE of one of the given types
     * out of a SQL Server body, so they run as statements of their own. A body that names none of
     * the types is returned whole.
     */
    public static MssqlSplitStatements splitSetStatementsOutForMssql(String body, String delimiter, List<String> types) {
        MssqlSplitStatements split = new MssqlSplitStatements();
        split.body = body;
        if (body == null || types.stream().noneMatch(type -> Pattern.compile("\\b" + Pattern.quote(type) + "\\b", Pattern.CASE_INSENSITIVE).matcher(body).find())) {
            return split;
        }
        String rest = body;
        Matcher matcher;
        while ((matcher = LEADING_SET.matcher(rest)).find()) {
            split.setStatementsBefore.add(matcher.group(1).trim());
            rest = rest.substring(matcher.end());
        }
        while ((matcher = TRAILING_SET.matcher(rest)).find()) {
            split.setStatementsAfter.add(0, matcher.group(1).trim());
            rest = rest.substring(0, matcher.start());
        }
        split.body = rest.trim();
        return split;
    }

    public static class MssqlSplitStatements {
        private String body;
        private final List<String> setStatementsBefore = new ArrayList<>();
        private final List<String> setStatementsAfter = new ArrayList<>();

        public String getBody() {
            return body;
        }

        public List<String> getSetStatementsBefore() {
            return setStatementsBefore;
        }

        public List<String> getSetStatementsAfter() {
            return setStatementsAfter;
        }
    }
}
