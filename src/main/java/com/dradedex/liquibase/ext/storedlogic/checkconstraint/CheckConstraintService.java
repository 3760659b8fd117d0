package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import java.util.List;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.core.Schema;

/**
 * Loads all check constraints of one schema at once, for ProCheckConstraintSnapshotGenerator.
 */
public interface CheckConstraintService {

	CheckConstraintSchemaResult getCheckConstraintsForSchema(Schema schema, Database database, DatabaseSnapshot snapshot) throws DatabaseException;

	/**
	 * The schema's check constraints, each with its table set.
	 */
	record CheckConstraintSchemaResult(List<CheckConstraint> constraints) {
	}
}
