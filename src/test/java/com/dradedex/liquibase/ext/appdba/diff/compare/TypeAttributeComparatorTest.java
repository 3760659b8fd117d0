package com.dradedex.liquibase.ext.appdba.diff.compare;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.appdba.type.DataTypeAttribute;

import liquibase.database.core.PostgresDatabase;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TypeAttributeComparatorTest {

    @Test
    void attributesMatchByNameWithinTheSameType() {
        PostgresDatabase database = new PostgresDatabase();
        DatabaseObjectComparatorFactory factory = DatabaseObjectComparatorFactory.getInstance();
        DataTypeAttribute street = new DataTypeAttribute("Street", "text").setParentType(new CompositeType(null, "s", "Address"));
        DataTypeAttribute sameStreet = new DataTypeAttribute("street", "varchar(10)").setParentType(new CompositeType(null, "s", "address"));
        DataTypeAttribute otherStreet = new DataTypeAttribute("street", "text").setParentType(new CompositeType(null, "s", "office"));

        assertArrayEquals(new String[]{"street:address"}, factory.hash(street, null, database));
        assertTrue(factory.isSameObject(street, sameStreet, CompareControl.STANDARD.getSchemaComparisons(), database));
        assertFalse(factory.isSameObject(street, otherStreet, CompareControl.STANDARD.getSchemaComparisons(), database));
        assertTrue(factory.findDifferences(street, sameStreet, database, CompareControl.STANDARD).isDifferent("type"));
    }
}
