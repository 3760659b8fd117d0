/*
 * Compares partition scheme objects during a schema diff, applying only to PartitionScheme types
 * at type priority. Hashing and identity matching come from the rest of the comparator chain.
 * findDifferences adds one extra check on top of the chain's differences. Each side's boundary
 * file groups are joined into a parenthesized, comma-separated string, and a "boundaryFileGroups"
 * difference is recorded when the two strings differ.
 */
package com.dradedex.liquibase.ext.appdba.diff.compare;

import com.dradedex.liquibase.ext.appdba.partition.PartitionScheme;

import java.util.Set;

import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparator;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.structure.DatabaseObject;
import liquibase.util.StringUtil;

public class PartitionSchemeComparator implements DatabaseObjectComparator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (PartitionScheme.class.isAssignableFrom(objectType))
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
        ObjectDifferences differences = chain.findDifferences(databaseObject1, databaseObject2, accordingTo, compareControl, exclude);

        // The cast relies on getPriority routing only PartitionScheme objects here. Groups FG1 and
        // FG2 become "(FG1, FG2)", so the same groups in another order are reported as different.
        String boundaryFileGroups1= "(" + StringUtil.join(((PartitionScheme)databaseObject1).getBoundaryFileGroups(), ", ", new StringUtil.ToStringFormatter()) + ")";
        String boundaryFileGroups2= "(" + StringUtil.join(((PartitionScheme)databaseObject2).getBoundaryFileGroups(), ", ", new StringUtil.ToStringFormatter()) + ")";
        if (!boundaryFileGroups1.equals(boundaryFileGroups2)) {
            // Both rendered lists go into the difference, so the report shows the whole old and
            // new sequences.
            differences.addDifference("boundaryFileGroups", boundaryFileGroups1, boundaryFileGroups2);
        }

        return differences;
    }
}
