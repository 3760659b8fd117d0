/*
 * Supplies SQL both as a plain string and as RawSqlStatement.
 */
package com.dradedex.liquibase.ext.appdba;

import liquibase.statement.core.RawSqlStatement;

public interface RawSqlProvider {
    String getRawSql();

    RawSqlStatement getRawSqlStatement();
}
