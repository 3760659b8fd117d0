/*
 * Builds the PostgreSQL catalog queries that read check constraints: one named constraint on one
 * table, every table-bound check constraint in a schema, or only the names of one table's check
 * constraints. Each query joins pg_constraint to pg_namespace and keeps contype 'c' rows. The
 * first two return TABLE_NAME, CONSTRAINT_NAME, SEARCH_CONDITION and STATUS columns. Names are
 * placed between single quotes exactly as given, so matching against relname and nspname is exact
 * and case-sensitive.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint.postgres;

import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintSnapshotGenerator;

import liquibase.database.Database;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Table;

public class PostgresCheckConstraintSnapshotGenerator extends CheckConstraintSnapshotGenerator {
	/**
	 * Returns PRIORITY_NONE for every object type and database, whatever the query methods below
	 * would produce.
	 */
	@Override
	public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
		return PRIORITY_NONE;
	}

	@Override
	public String getSnapshotObjectSql(DatabaseObject example, Database database, Table table) {
		// Strips the schema qualifier regclass may add ("hr.orders" becomes "orders") and the
		// "CHECK " prefix ("CHECK ((qty > 0))" becomes "((qty > 0))"). STATUS is always the
		// literal 'ENABLED'. The table is looked up by name in the constraint's schema.
		return String.format(
				"SELECT replace(CAST(conrelid::regclass as text), n.nspname || '.','') AS TABLE_NAME, "
						+ "conname as CONSTRAINT_NAME,  replace(pg_get_constraintdef(c.oid),'CHECK ','') as SEARCH_CONDITION, "
						+ "'ENABLED' AS STATUS FROM   pg_constraint c  JOIN   pg_namespace n ON n.oid = c.connamespace   WHERE  contype IN ('c') AND conname = '%s' AND conrelid = (SELECT t.oid FROM pg_class t WHERE t.relname = '%s' AND t.relnamespace = n.oid) "
						+ " AND n.nspname = '%s'   ORDER  BY conrelid::regclass::text, contype DESC",
				example.getName(), table.getName(), example.getSchema().getName());
	}

	/**
	 * Lists every check constraint in foundObject's schema. The conrelid <> '-'::regclass test
	 * drops rows whose conrelid is 0, such as domain constraints, which belong to no table. The
	 * contype DESC sort key never changes the order because only 'c' rows pass the filter.
	 */
	@Override
	public SqlExt getAddToSqlForSchema(DatabaseObject foundObject, DatabaseSnapshot snapshot, Database database) {
		String sql = String.format(
				"SELECT replace(CAST(conrelid::regclass as text), n.nspname || '.','') AS TABLE_NAME, "
						+ "conname as CONSTRAINT_NAME,  replace(pg_get_constraintdef(c.oid),'CHECK ','') as SEARCH_CONDITION, "
						+ "'ENABLED' AS STATUS FROM pg_constraint c  JOIN   pg_namespace n ON n.oid = c.connamespace   WHERE  contype IN ('c') AND n.nspname = '%s'  AND conrelid <> '-'::regclass  ORDER  BY conrelid::regclass::text, contype DESC",
				foundObject.getSchema().getName());
		return new SqlExt(sql);

	}

	/**
	 * Returns only CONSTRAINT_NAME for the given table, which the pg_class subquery resolves
	 * inside the table's own schema.
	 */
	@Override
	public String getAddToSql(Database database, Table table) {
		return String.format("SELECT conname as CONSTRAINT_NAME FROM   pg_constraint c  JOIN   pg_namespace n "
				+ "ON n.oid = c.connamespace   WHERE  contype IN ('c')  AND conrelid = (SELECT t.oid FROM pg_class t WHERE t.relname = '%s' AND t.relnamespace = n.oid)   "
				+ "AND    n.nspname = '%s'   ORDER  BY conrelid::regclass::text, contype DESC", table.getName(), table.getSchema().getName());
	}

}
