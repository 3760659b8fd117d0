/*
 * Parses SQL text into JSqlParser statement lists and memoizes the results in a process-wide
 * concurrent map keyed by the SQL string together with the square-bracket quoting flag. Each call
 * checks the map first and returns the stored Statements on a hit. On a miss it parses, stores and
 * returns the fresh result. Parse failures become SqlParseException and nothing is cached for
 * them.
 */
package com.dradedex.liquibase.ext.checks;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.concurrent.ThreadSafe;

import liquibase.Scope;
import liquibase.logging.Logger;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statements;

@ThreadSafe
public class JSqlParserCache {

    /**
     * Static and shared by all callers; nothing in this class removes entries, so each distinct
     * key stays cached for the life of the class.
     */
    private static final ConcurrentHashMap<CacheKey, Statements> parsedStatementCache = new ConcurrentHashMap<>();

    public static Statements parseSql(String sql, boolean withSquareBracketQuotation) throws SqlParseException {
        final Logger log = Scope.getCurrentScope().getLog(JSqlParserCache.class);
        final CacheKey cacheKey = new CacheKey(sql, withSquareBracketQuotation);
        if (parsedStatementCache.containsKey(cacheKey)) {
            log.fine("Cache hit for " + cacheKey);
            return parsedStatementCache.get(cacheKey);
        }
        log.fine("Cache miss for " + cacheKey);

        Statements statement;
        try {
            // The flag changes how the parser treats [name] identifiers, which is why it is part
            // of the key: the same text parsed with true and with false produces two separate
            // entries.
            statement = CCJSqlParserUtil.parseStatements(sql,
                    parser -> parser.withSquareBracketQuotation(withSquareBracketQuotation));
        } catch (JSQLParserException e) {
            // Only the parser's message is carried into the new exception.
            throw new SqlParseException(e.getMessage());
        }
        parsedStatementCache.put(cacheKey, statement);
        return statement;
    }

    private static class CacheKey {
        private final String sql;

        private final boolean withSquareBracketQuotation;

        public CacheKey(String sql, boolean withSquareBracketQuotation) {
            this.sql = sql;
            this.withSquareBracketQuotation = withSquareBracketQuotation;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CacheKey cacheKey = (CacheKey) o;
            // Both fields must agree, so equal SQL text under different quoting flags is a
            // different key, consistent with hashCode below.
            return withSquareBracketQuotation == cacheKey.withSquareBracketQuotation && sql.equals(cacheKey.sql);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sql, withSquareBracketQuotation);
        }

        @Override
        public String toString() {
            return "CacheKey{" +
                    "sql='" + sql + '\'' +
                    ", withSquareBracketQuotation=" + withSquareBracketQuotation +
                    '}';
        }
    }
}
