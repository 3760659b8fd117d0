/*
 * Lets the diff decide which synonym in one snapshot matches which in the other, and what differs
 * between a matched pair. The diff first groups objects by hash, which is only the lowercased
 * name, and then calls isSameObject within a group. That check adds the public/private split and,
 * for private synonyms, leaves the schema test to the comparator chain. findDifferences hands the
 * pair back to the chain with the identity and snapshot attributes excluded.
 */
package com.dradedex.liquibase.ext.appdba.diff.compare;

import com.dradedex.liquibase.ext.appdba.synonym.Synonym;

import java.util.HashSet;
import java.util.Set;

import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparator;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.structure.DatabaseObject;

/**
 * Two synonyms are the same when their names match (ignoring case) and they are both public or
 * both private in the same schema. Their differences are those of their target (schema, name,
 * type); the snapshot's own bookkeeping attributes are left out.
 */
public class SynonymComparator implements DatabaseObjectComparator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Synonym and any subclass get PRIORITY_TYPE; every other type gets PRIORITY_NONE, so
        // other comparators handle it.
        return Synonym.class.isAssignableFrom(objectType) ? PRIORITY_TYPE : PRIORITY_NONE;
    }

    @Override
    public String[] hash(DatabaseObject databaseObject, Database accordingTo, DatabaseObjectComparatorChain chain) {
        // The hash is only the lowercased name, so "MySyn" in one schema and "mysyn" in another
        // land in the same bucket, and isSameObject tells them apart.
        return new String[]{databaseObject.getName().toLowerCase()};
    }

    @Override
    public boolean isSameObject(DatabaseObject databaseObject1, DatabaseObject databaseObject2, Database accordingTo,
                                DatabaseObjectComparatorChain chain) {
        if (!(databaseObject1 instanceof Synonym) || !(databaseObject2 instanceof Synonym)) {
            return false;
        }
        Synonym synonym1 = (Synonym) databaseObject1;
        Synonym synonym2 = (Synonym) databaseObject2;
        if (!synonym1.getName().equalsIgnoreCase(synonym2.getName()) || synonym1.isPrivate() != synonym2.isPrivate()) {
            return false;
        }
        // Two public synonyms with equal names match outright because they have no schema; two
        // private ones also need the chain to call their schemas the same.
        return !synonym1.isPrivate() || chain.isSameObject(synonym1.getSchema(), synonym2.getSchema(), accordingTo);
    }

    @Override
    public ObjectDifferences findDifferences(DatabaseObject databaseObject1, DatabaseObject databaseObject2, Database accordingTo,
                                             CompareControl compareControl, DatabaseObjectComparatorChain chain, Set<String> exclude) {
        // Copies the caller's set so that the names added below do not leak back into it.
        Set<String> excluded = new HashSet<>(exclude);
        excluded.add("name");
        excluded.add("schema");
        excluded.add("snapshotComplete");
        excluded.add("missingSchema");
        excluded.add("_actualObjectCatalogName");
        return chain.findDifferences(databaseObject1, databaseObject2, accordingTo, compareControl, excluded);
    }
}
