/*
 * Replaces the stock check-constraint snapshot generator while a Pro license is valid, and ranks
 * one above the base priority on Oracle. CheckConstraint examples go to the superclass. Any other
 * example is first passed down the chain, then handed to addTo if its type is one of addsTo. On
 * Oracle with a Schema, addTo loads all check constraints of the schema in one service call and
 * keeps those isUserDefinedConstraint accepts. It then sets FOUND_ALL_CHECK_CONSTRAINTS, and every
 * other case goes to super.addTo.
 */
package com.dradedex.liquibase.ext.snapshot;

import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraint;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintService;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintServiceFactory;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintSnapshotGenerator;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.SnapshotGeneratorChain;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

/**
 * Pro extension of {@link CheckConstraintSnapshotGenerator}.
 * <p>
 * Gated behind a valid Liquibase Pro license via {@link #getPriority}.
 * For Oracle, loads all check constraints of a schema in one pass (addTo)
 * and keeps only those accepted by isUserDefinedConstraint.
 */
public class ProCheckConstraintSnapshotGenerator extends CheckConstraintSnapshotGenerator {

	@Override
	public Class<? extends SnapshotGenerator>[] replaces() {
		return new Class[]{CheckConstraintSnapshotGenerator.class};
	}

	@Override
	public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
		if (!LicenseServiceUtils.isProLicenseValid()) {
			return PRIORITY_NONE;
		}
		int basePriority = super.getPriority(objectType, database);
		// Example: a base priority of 2 on Oracle becomes 3. PRIORITY_NONE is passed through
		// unchanged, so an unsupported type stays unsupported.
		if (database instanceof OracleDatabase && basePriority != PRIORITY_NONE) {
			return basePriority + 1;
		}
		return basePriority;
	}

	@Override
	public DatabaseObject snapshot(DatabaseObject example, DatabaseSnapshot snapshot, SnapshotGeneratorChain chain) throws DatabaseException, InvalidExampleException {
		if (example == null) {
			return null;
		}
		if (CheckConstraint.class.isAssignableFrom(example.getClass())) {
			return super.snapshot(example, snapshot, chain);
		}
		DatabaseObject chainResponse = chain.snapshot(example, snapshot);
		// addTo works on the chain's result or, when that is null, on the example itself. The
		// method still returns chainResponse, even when that is null.
		DatabaseObject target = (chainResponse != null) ? chainResponse : example;

		if (shouldAddTo(example.getClass(), snapshot) && addsTo() != null) {
			for (Class<? extends DatabaseObject> addType : addsTo()) {
				// Only the first matching addsTo type triggers addTo; every branch returns the
				// same chainResponse.
				if (addType.isAssignableFrom(example.getClass())) {
					addTo(target, snapshot);
					return chainResponse;
				}
			}
			return chainResponse;
		}
		return chainResponse;
	}

	@Override
	protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
		if ((snapshot.getDatabase() instanceof OracleDatabase) && foundObject instanceof Schema) {
			Schema schema = (Schema) foundObject;
			// When the snapshot control excludes check constraints, nothing is loaded and the
			// scratch flag is not set.
			if (!snapshot.getSnapshotControl().shouldInclude(CheckConstraint.class)) {
				return;
			}
			Scope.getCurrentScope().getLog(getClass()).info("ProCheckConstraintSnapshotGenerator: processing Oracle schema with streaming bulk optimization");

			CheckConstraintService service = Scope.getCurrentScope().getSingleton(CheckConstraintServiceFactory.class).getService(snapshot.getDatabase());
			if (service == null) {
				//if we don't have a service to do the work, avoid NPE
				return;
			}
			CheckConstraintService.CheckConstraintSchemaResult result = service.getCheckConstraintsForSchema(schema, snapshot.getDatabase(), snapshot);
			//add every user-defined constraint found for the schema
			for (CheckConstraint constraint : result.constraints()) {
				if (isUserDefinedConstraint(constraint)) {
					schema.addDatabaseObject(constraint);
				}
			}
			// The flag is set only after the whole result has been walked; the early returns above
			// leave it unset.
			snapshot.setScratchData(FOUND_ALL_CHECK_CONSTRAINTS, true);
			return;
		}
		// Non-Oracle databases and non-Schema objects use the superclass behaviour.
		super.addTo(foundObject, snapshot);
	}
}
