/*
 * Compares partition function objects during a schema diff, applying only to PartitionFunction
 * types at type priority. Matching and hashing are left to the rest of the comparator chain.
 * findDifferences takes the chain's differences and then adds its own check of the boundary
 * values. Each side's boundary values are rendered as a parenthesized, comma-separated string, and
 * the two strings are compared as text.
 */
package com.dradedex.liquibase.ext.appdba.diff.compare;

import com.dradedex.liquibase.ext.appdba.partition.PartitionFunction;

import java.util.Set;

import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparator;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.structure.DatabaseObject;
import liquibase.util.StringUtil;

public class PartitionFunctionComparator implements DatabaseObjectComparator {
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (PartitionFunction.class.isAssignableFrom(objectType))
            return PRIORITY_TYPE;
        return PRIORITY_NONE;
    }

    @Override
    public String[] hash(DatabaseObject databaseObject, Database accordingTo, DatabaseObjectComparatorChain chain) {
        return chain.hash(databaseObject, accordingTo);
    }

    @Override
    public boolean isSameObject(DatabaseObject databaseObject1, DatabaseObject databaseObject2, Database accordingTo, DatabaseObjectComparatorChain chain) {
        return chain.isSameObject(databaseObject1, databaseObject2, accordingTo);
    }

    @Override
    public ObjectDifferences findDifferences(DatabaseObject databaseObject1, DatabaseObject databaseObject2, Database accordingTo, CompareControl compareControl, DatabaseObjectComparatorChain chain, Set<String> exclude) {
        // The chain's result comes first, with the caller's exclude set, and the boundary check
        // adds to that same object.
        ObjectDifferences differences = chain.findDifferences(databaseObject1, databaseObject2, accordingTo, compareControl, exclude);

        // The casts rely on getPriority sending only PartitionFunction objects here. For example,
        // values 10 and 20 become "(10, 20)", so order matters, and values that print alike count
        // as equal.
        String boundaryValues1= "(" + StringUtil.join(((PartitionFunction)databaseObject1).getBoundaryValues(), ", ", new StringUtil.ToStringFormatter()) + ")";
        String boundaryValues2= "(" + StringUtil.join(((PartitionFunction)databaseObject2).getBoundaryValues(), ", ", new StringUtil.ToStringFormatter()) + ")";
        if (!boundaryValues1.equals(boundaryValues2)) {
            // The rendered strings are stored as the reference and compared values, so the report
            // shows both full lists.
            differences.addDifference("boundaryValues", boundaryValues1, boundaryValues2);
        }

        return differences;
    }
}
