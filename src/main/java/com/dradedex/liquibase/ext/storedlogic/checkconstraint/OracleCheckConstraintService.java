/*
 * Fetches every check constraint of one schema with a single ALL_CONSTRAINTS query and turns each
 * row into a CheckConstraint attached to its table. The schema's catalog name is bound as the
 * owner. CheckConstraintSnapshotGenerator's row mapper reads each row, so the objects come out
 * shaped the same way on both paths.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * One query on ALL_CONSTRAINTS for every check constraint owned by the schema (its catalog name
 * on Oracle); rows are read as CheckConstraintSnapshotGenerator reads them.
 */
public class OracleCheckConstraintService implements CheckConstraintService {

	@Override
	public CheckConstraintSchemaResult getCheckConstraintsForSchema(Schema schema, Database database, DatabaseSnapshot snapshot) throws DatabaseException {
		// One map is returned per row, read below by the selected column names. Rows without a
		// SEARCH_CONDITION are filtered out by the query, and an owner with no check constraints
		// yields an empty list.
		List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
			.queryForList(new RawParameterizedSqlStatement("SELECT OWNER, CONSTRAINT_NAME, TABLE_NAME, SEARCH_CONDITION, STATUS, VALIDATED FROM all_constraints"
				+ " WHERE constraint_type = 'C' AND SEARCH_CONDITION IS NOT NULL AND owner = ?", schema.getCatalogName()));
		List<CheckConstraint> constraints = new ArrayList<>();
		for (Map<String, ?> row : rows) {
			String owner = (String) row.get("OWNER");
			// The owner is used as both catalog and schema of the Table, as on Oracle the two
			// coincide. For example, owner HR and table EMP give Table(HR, HR, EMP).
			constraints.add(CheckConstraintSnapshotGenerator.mapBaseResultSetToCheckConstraint(database, row)
				.setTable(new Table(owner, owner, (String) row.get("TABLE_NAME"))));
		}
		return new CheckConstraintSchemaResult(constraints);
	}
}
