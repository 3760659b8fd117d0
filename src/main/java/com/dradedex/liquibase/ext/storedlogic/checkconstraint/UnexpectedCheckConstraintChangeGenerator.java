/*
 * Turns a check constraint found only in the comparison database into a dropCheckConstraint
 * change. Table, catalog and schema come from the constraint's own table. It claims
 * CheckConstraint types and is ordered before Table handling.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import com.dradedex.liquibase.ext.storedlogic.AbstractUnexpectedStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.DropCheckConstraintChange;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Table;

/**
 * Produces a DropCheckConstraintChange for a check constraint found only in the comparison
 * database, unless its table is dropped as well.
 */
public class UnexpectedCheckConstraintChangeGenerator extends AbstractUnexpectedStoredLogicChangeGenerator {

	@Override
	public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
		if (CheckConstraint.class.isAssignableFrom(objectType)) {
			// 101 ranks this generator above default-priority generators for CheckConstraint and
			// its subclasses. Every other type gets PRIORITY_NONE, so this generator is not chosen
			// for them.
			return 101;
		}
		return PRIORITY_NONE;
	}

	@Override
	public Class<? extends DatabaseObject>[] runBeforeTypes() {
		// Asks the diff to handle unexpected check constraints before tables, so a constraint's
		// drop precedes changes to its table.
		return new Class[]{Table.class};
	}

	@Override
	public Change[] fixUnexpected(DatabaseObject unexpectedObject, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
		CheckConstraint constraint = (CheckConstraint) unexpectedObject;
		// Without a table the constraint cannot be named in ALTER TABLE, so no change is produced.
		if (constraint.getTable() == null) {
			return null;
		}
		DropCheckConstraintChange change = new DropCheckConstraintChange();
		change.setTableName(constraint.getTable().getName());
		// Catalog and schema are set only when the diff output control asks for them; otherwise
		// the change names just the table and constraint.
		if (control.getIncludeCatalog()) {
			change.setCatalogName(constraint.getTable().getSchema().getCatalogName());
		}
		if (control.getIncludeSchema()) {
			change.setSchemaName(constraint.getTable().getSchema().getName());
		}
		change.setConstraintName(constraint.getName());
		return new Change[]{change};
	}
}
