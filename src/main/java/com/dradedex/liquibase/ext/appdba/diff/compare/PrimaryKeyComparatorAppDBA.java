/*
 * Extends the standard primary key comparison with a storage-options switch and a DB2 naming rule.
 * findDifferences reads the extension configuration on each call and hides storage options when
 * they are disabled, then delegates to the superclass. isSameObject keeps the superclass result
 * except on DB2. There, two keys the base comparator matched but whose names differ are treated as
 * the same only when their storage options agree.
 */
package com.dradedex.liquibase.ext.appdba.diff.compare;

import com.dradedex.liquibase.ext.appdba.config.AppDBAConfiguration;

import java.util.Set;

import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.Database;
import liquibase.database.core.DB2Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.diff.compare.core.PrimaryKeyComparator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.PrimaryKey;

public class PrimaryKeyComparatorAppDBA extends PrimaryKeyComparator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (PrimaryKey.class.isAssignableFrom(objectType)) {
            // Priority 200 puts this comparator ahead of lower-priority ones in the chain for
            // PrimaryKey; PRIORITY_NONE leaves all other types alone.
            return 200;
        }
        return PRIORITY_NONE;
    }

    @Override
    public ObjectDifferences findDifferences(DatabaseObject databaseObject1, DatabaseObject databaseObject2, Database accordingTo, CompareControl compareControl, DatabaseObjectComparatorChain chain, Set<String> exclude) {
        // When storage options are disabled, "storageOptions" is added to the caller's own exclude
        // set. The superclass then ignores that attribute, and the set stays changed after the
        // call.
        final AppDBAConfiguration configuration = LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class);
        if (!configuration.areStorageOptionsEnabled())
            exclude.add("storageOptions");
        return super.findDifferences(databaseObject1, databaseObject2, accordingTo, compareControl, chain, exclude);
    }

    @Override
    public boolean isSameObject(DatabaseObject databaseObject1, DatabaseObject databaseObject2, Database accordingTo, DatabaseObjectComparatorChain chain) {
        boolean sameObject = super.isSameObject(databaseObject1, databaseObject2, accordingTo, chain);

        // Names are compared with equals on databaseObject1's name directly, so this branch
        // expects the first key to carry a name. Unlike the index rule, an empty name is not
        // skipped.
        if (accordingTo instanceof DB2Database && sameObject && !databaseObject1.getName().equals(databaseObject2.getName())) {
            // Names differ on DB2: the primary keys count as the same only if their storage options match.
            String storageOptions1 = (String) databaseObject1.getAttribute("storageOptions", "");
            // A missing attribute defaults to "". For example, PK_A and PK_B with no storage
            // options both give "" and stay the same, while options TS1 against TS2 make them
            // different.
            String storageOptions2 = (String) databaseObject2.getAttribute("storageOptions", "");

            return storageOptions1.equals(storageOptions2);
        }
        // For databases other than DB2, or when names are equal, the base comparator's answer
        // stands.
        return sameObject;
    }
}
