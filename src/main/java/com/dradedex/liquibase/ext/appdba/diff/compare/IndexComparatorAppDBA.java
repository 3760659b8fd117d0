package com.dradedex.liquibase.ext.appdba.diff.compare;

import com.dradedex.liquibase.ext.appdba.config.AppDBAConfiguration;

import java.util.Set;

import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.diff.compare.core.IndexComparator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Index;
import liquibase.util.StringUtil;

/**
 * Index comparator that can leave storage options out of diffs and tightens the same-index test on
 * DB2 and Db2z.
 */
public class IndexComparatorAppDBA extends IndexComparator {
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (Index.class.isAssignableFrom(objectType)) {
            // Priority 200 puts this comparator ahead of lower-priority ones in the chain for
            // Index and its subclasses; PRIORITY_NONE means other types are never handled here.
            return 200;
        }
        return PRIORITY_NONE;
    }

    @Override
    public ObjectDifferences findDifferences(DatabaseObject databaseObject1, DatabaseObject databaseObject2, Database accordingTo, CompareControl compareControl, DatabaseObjectComparatorChain chain, Set<String> exclude) {
        final AppDBAConfiguration configuration = LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class);
        // This adds to the caller's exclude set, so storageOptions stays excluded in that set
        // after the call returns.
        if (!configuration.areStorageOptionsEnabled())
            exclude.add("storageOptions");
        return super.findDifferences(databaseObject1, databaseObject2, accordingTo, compareControl, chain, exclude);
    }

    @Override
    public boolean isSameObject(DatabaseObject databaseObject1, DatabaseObject databaseObject2, Database accordingTo, DatabaseObjectComparatorChain chain) {
        boolean sameObject = super.isSameObject(databaseObject1, databaseObject2, accordingTo, chain);

        // Applies only after the base comparator matched and both names are given but differ; an
        // empty name on either side keeps the base result.
        if (accordingTo instanceof DB2Database && sameObject && StringUtil.isNotEmpty(databaseObject1.getName()) && StringUtil.isNotEmpty(databaseObject2.getName()) && !databaseObject1.getName().equals(databaseObject2.getName())) {
            // Names differ on DB2: the indexes count as the same only if their storage options match.
            String storageOptions1 = (String) databaseObject1.getAttribute("storageOptions", "");
            String storageOptions2 = (String) databaseObject2.getAttribute("storageOptions", "");

            return storageOptions1.equals(storageOptions2);
        }
        else if (accordingTo instanceof Db2zDatabase && sameObject && StringUtil.isNotEmpty(databaseObject1.getName()) && StringUtil.isNotEmpty(databaseObject2.getName())) {
            return databaseObject1.getName().equals(databaseObject2.getName());
        }
        return sameObject;
    }
}
