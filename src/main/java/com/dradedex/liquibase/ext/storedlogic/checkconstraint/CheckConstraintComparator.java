/*
 * Lets the diff pair check constraints across two databases. The comparator hashes by lower-cased
 * name, matches by name and table, and reports only body and disabled as differences.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import java.util.Set;

import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparator;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.structure.DatabaseObject;

/**
 * Check constraints are the same when their names match (ignoring case) on the same table; they
 * differ by body and by disabled, the two attributes the changed-constraint generator acts on.
 */
public class CheckConstraintComparator implements DatabaseObjectComparator {

	@Override
	public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
		// Subclasses of CheckConstraint match too.
		return CheckConstraint.class.isAssignableFrom(objectType) ? PRIORITY_TYPE : PRIORITY_NONE;
	}

	@Override
	public String[] hash(DatabaseObject databaseObject, Database accordingTo, DatabaseObjectComparatorChain chain) {
		// Lower-casing keeps the hash consistent with the case-insensitive name match in
		// isSameObject. A null name hashes as "null", so all nameless constraints share one
		// bucket.
		return new String[]{String.valueOf(databaseObject.getName()).toLowerCase()};
	}

	@Override
	public boolean isSameObject(DatabaseObject databaseObject1, DatabaseObject databaseObject2, Database accordingTo, DatabaseObjectComparatorChain chain) {
		if (!(databaseObject1 instanceof CheckConstraint) || !(databaseObject2 instanceof CheckConstraint)) {
			return false;
		}
		CheckConstraint constraint1 = (CheckConstraint) databaseObject1;
		CheckConstraint constraint2 = (CheckConstraint) databaseObject2;
		// A first constraint without a name never matches, even when the second constraint also
		// has none.
		if (constraint1.getName() == null || !constraint1.getName().equalsIgnoreCase(constraint2.getName())) {
			return false;
		}
		// When either table is unknown, the name alone decides.
		if (constraint1.getTable() == null || constraint2.getTable() == null) {
			return true;
		}
		// The tables are compared through the chain, so the table comparators and their schema
		// comparisons decide.
		return chain.isSameObject(constraint1.getTable(), constraint2.getTable(), accordingTo);
	}

	@Override
	public ObjectDifferences findDifferences(DatabaseObject databaseObject1, DatabaseObject databaseObject2, Database accordingTo, CompareControl compareControl, DatabaseObjectComparatorChain chain, Set<String> exclude) {
		ObjectDifferences differences = new ObjectDifferences(compareControl);
		ObjectDifferences.CompareFunction compareFunction = new ObjectDifferences.StandardCompareFunction(chain.getSchemaComparisons(), accordingTo);
		differences.compare("body", databaseObject1, databaseObject2, compareFunction);
		// Only these two attributes are compared. Other attribute differences are not reported,
		// and the exclude set is not consulted.
		differences.compare("disabled", databaseObject1, databaseObject2, compareFunction);
		return differences;
	}
}
