package com.dradedex.liquibase.ext.appdba.diff.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dradedex.liquibase.ext.appdba.partition.FileGroup;
import com.dradedex.liquibase.ext.appdba.partition.PartitionFunction;
import com.dradedex.liquibase.ext.appdba.partition.PartitionScheme;

import java.util.Arrays;
import java.util.List;

import liquibase.database.core.MSSQLDatabase;
import liquibase.diff.Difference;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.structure.DatabaseObject;
import org.junit.jupiter.api.Test;

class PartitionComparatorsTest {

    private static final MSSQLDatabase DATABASE = new MSSQLDatabase();

    private static ObjectDifferences differences(DatabaseObject reference, DatabaseObject comparison) {
        return DatabaseObjectComparatorFactory.getInstance().findDifferences(reference, comparison, DATABASE, CompareControl.STANDARD);
    }

    private static PartitionFunction function(Object... boundaryValues) {
        PartitionFunction function = new PartitionFunction().setName("appdba_pf");
        function.setAttribute("boundaryValues", List.of(boundaryValues));
        return function;
    }

    private static PartitionScheme scheme(String... fileGroups) {
        PartitionScheme scheme = new PartitionScheme().setName("appdba_ps");
        scheme.setAttribute("boundaryFileGroups", Arrays.stream(fileGroups).map(name -> new FileGroup().setName(name)).toList());
        return scheme;
    }

    @Test
    void partitionFunctionsDifferInTheOrderedTextOfTheirBoundaryValues() {
        assertFalse(differences(function(10, 20), function(10, 20)).hasDifferences());
        Difference reordered = differences(function(10, 20), function(20, 10)).getDifference("boundaryValues");
        assertEquals("(10, 20)", reordered.getReferenceValue());
        assertEquals("(20, 10)", reordered.getComparedValue());
    }

    @Test
    void partitionSchemesDifferInTheOrderOfTheirFileGroups() {
        assertFalse(differences(scheme("FG1", "FG2"), scheme("FG1", "FG2")).hasDifferences());
        Difference reordered = differences(scheme("FG1", "FG2"), scheme("FG2", "FG1")).getDifference("boundaryFileGroups");
        assertEquals("(FG1, FG2)", reordered.getReferenceValue());
        assertEquals("(FG2, FG1)", reordered.getComparedValue());
    }
}
