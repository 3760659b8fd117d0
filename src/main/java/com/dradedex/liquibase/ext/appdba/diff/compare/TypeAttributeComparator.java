/*
 * Compares DataTypeAttribute objects for diffs. Two attributes count as the same object only when
 * their names match under the database's naming rules and their first containing objects are
 * themselves the same. Hashing uses the lowercased name plus the first container's name.
 * findDifferences leaves all other properties to the rest of the comparator chain and compares
 * names itself.
 */
package com.dradedex.liquibase.ext.appdba.diff.compare;

import com.dradedex.liquibase.ext.appdba.type.DataTypeAttribute;

import java.util.Locale;
import java.util.Set;

import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparator;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.diff.compare.core.DefaultDatabaseObjectComparator;
import liquibase.structure.DatabaseObject;

public class TypeAttributeComparator implements DatabaseObjectComparator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Applies only to DataTypeAttribute and its subclasses; PRIORITY_NONE leaves every other type to
        // other comparators.
        if (DataTypeAttribute.class.isAssignableFrom(objectType)) {
            return PRIORITY_TYPE;
        }
        return PRIORITY_NONE;
    }

    @Override
    public boolean isSameObject(DatabaseObject databaseObject1, DatabaseObject databaseObject2, Database accordingTo, DatabaseObjectComparatorChain chain) {
        // Any pairing with a non-attribute object is never the same object.
        if (!((databaseObject1 instanceof DataTypeAttribute) && (databaseObject2 instanceof DataTypeAttribute))) {
            return false;
        }
        DataTypeAttribute thisDataTypeAttribute = (DataTypeAttribute) databaseObject1;
        DataTypeAttribute otherDataTypeAttribute = (DataTypeAttribute) databaseObject2;

        if (!DefaultDatabaseObjectComparator.nameMatches(thisDataTypeAttribute, otherDataTypeAttribute, accordingTo)) {
            return false;
        }
        // After the names match, identity is delegated to the containers, so same-named attributes
        // of different types stay distinct. This line requires both attributes to have at least
        // one containing object.
        return DatabaseObjectComparatorFactory.getInstance().isSameObject(thisDataTypeAttribute.getContainingObjects()[0], otherDataTypeAttribute.getContainingObjects()[0], chain.getSchemaComparisons(), accordingTo);
    }

    @Override
    public String[] hash(DatabaseObject databaseObject, Database accordingTo, DatabaseObjectComparatorChain chain) {
        // Unchecked cast. It relies on getPriority routing only DataTypeAttribute objects to this
        // comparator.
        DataTypeAttribute dataTypeAttribute = (DataTypeAttribute) databaseObject;
        // Hashing the name and the containing type
        String hash = dataTypeAttribute.getName();
        DatabaseObject[] containingObjects = dataTypeAttribute.getContainingObjects();
        // The container part is appended only when a first container exists, so a free-standing
        // attribute hashes on its name alone.
        if (containingObjects != null && containingObjects.length > 0 && containingObjects[0] != null) {
            hash += (":" + containingObjects[0].getName());
        }

        // Lowercasing with a fixed locale makes the hash case-insensitive and independent of the
        // default locale. For example, "Street" in "ADDRESS_T" gives "street:address_t".
        return new String[]{hash.toLowerCase(Locale.US)};
    }

    @Override
    public ObjectDifferences findDifferences(DatabaseObject databaseObject1, DatabaseObject databaseObject2, Database accordingTo, CompareControl compareControl, DatabaseObjectComparatorChain chain, Set<String> exclude) {
        // The caller's exclude set is modified in place. parentType and name are skipped by the
        // chain, and name is then compared with a function that applies the database's
        // name-matching rules.
        exclude.add("parentType");
        exclude.add("name");
        ObjectDifferences differences = chain.findDifferences(databaseObject1, databaseObject2, accordingTo, compareControl, exclude);
        differences.compare("name", databaseObject1, databaseObject2, new ObjectDifferences.DatabaseObjectNameCompareFunction(DataTypeAttribute.class, accordingTo));
        return differences;
    }
}
