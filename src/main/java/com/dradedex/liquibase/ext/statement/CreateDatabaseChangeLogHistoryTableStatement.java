/*
 * Empty marker statement that CreateDatabaseChangeLogHistoryTableGenerator turns into the history
 * table's SQL.
 */
package com.dradedex.liquibase.ext.statement;

import liquibase.statement.AbstractSqlStatement;

public class CreateDatabaseChangeLogHistoryTableStatement extends AbstractSqlStatement {
}
