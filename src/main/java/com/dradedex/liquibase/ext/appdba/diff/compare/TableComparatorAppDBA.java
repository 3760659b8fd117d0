/*
 * Extends the standard table comparison. Storage options can be switched off through the extension
 * configuration, and DB2 for z/OS gets an additional column check. findDifferences first adjusts
 * the exclude set, then takes the superclass differences. On DB2 for z/OS it also runs
 * Db2ZosColumnsCompareFunction over the "columns" attribute, recording a difference whose message
 * says the table must be replaced.
 */
package com.dradedex.liquibase.ext.appdba.diff.compare;

import com.dradedex.liquibase.ext.appdba.config.AppDBAConfiguration;
import com.dradedex.liquibase.ext.appdba.diff.compare.function.Db2ZosColumnsCompareFunction;

import java.util.Set;

import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.diff.compare.core.TableComparator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Table;

public class TableComparatorAppDBA extends TableComparator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (Table.class.isAssignableFrom(objectType)) {
            // Priority 200 puts this comparator ahead of lower-priority ones in the chain for
            // Table; PRIORITY_NONE leaves all other types alone.
            return 200;
        }
        return PRIORITY_NONE;
    }

    @Override
    public ObjectDifferences findDifferences(DatabaseObject databaseObject1, DatabaseObject databaseObject2, Database accordingTo, CompareControl compareControl, DatabaseObjectComparatorChain chain, Set<String> exclude) {
        // The configuration is read on every call, so a change in settings applies to the next
        // comparison.
        final AppDBAConfiguration configuration = LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class);
        if (!configuration.areStorageOptionsEnabled())
            exclude.add("storageOptions");
        ObjectDifferences differences = super.findDifferences(databaseObject1, databaseObject2, accordingTo, compareControl, chain, exclude);

        if (accordingTo instanceof Db2zDatabase) {
            // A difference is added when the compared table has a column the reference lacks, or
            // when a shared column changes nullability. Extra columns on the reference side alone
            // do not trigger it.
            differences.compare("Table columns contains difference requiring table replacement", "columns", databaseObject1, databaseObject2, new Db2ZosColumnsCompareFunction());
        }


        return differences;
    }
}
