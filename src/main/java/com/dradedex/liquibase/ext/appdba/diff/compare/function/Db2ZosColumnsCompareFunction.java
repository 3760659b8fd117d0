/*
 * Decides whether two column collections match for the DB2 for z/OS table check. Each collection
 * is first keyed by column name. They count as equal when every compared column name exists in the
 * reference and no shared column differs in nullability.
 */
package com.dradedex.liquibase.ext.appdba.diff.compare.function;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import liquibase.diff.ObjectDifferences;
import liquibase.structure.core.Column;

public class Db2ZosColumnsCompareFunction implements ObjectDifferences.CompareFunction {
    @Override
    public boolean areEqual(Object referenceValue, Object compareToValue) {
        // Two nulls are equal, and exactly one null is a difference.
        if (referenceValue == null && compareToValue == null) {
            return true;
        }
        if (referenceValue == null || compareToValue == null) {
            return false;
        }
        Map<String, Column> table1Columns = getTableColumns((Collection<?>) referenceValue);
        Map<String, Column> table2Columns = getTableColumns((Collection<?>) compareToValue);

        // This is a quick exit; containsAll below rejects the same case. For example, reference
        // {ID, NAME} against compared {ID, NAME, AGE} gives 2 < 3 and returns false, while the
        // reverse passes.
        if (table1Columns.size() < table2Columns.size()) {
            return false;
        }
        if (!table1Columns.keySet().containsAll(table2Columns.keySet())) {
            return false;
        }

        // Reference columns missing on the other side get null and are skipped, so only shared
        // columns are checked for nullability.
        for (Map.Entry<String, Column> columnEntry : table1Columns.entrySet()) {
            Column column = table2Columns.get(columnEntry.getKey());
            if (column != null && column.isNullabilityDifferent(columnEntry.getValue())) {
                return false;
            }
        }

        return true;
    }

    private Map<String, Column> getTableColumns(Collection<?> value) {
        Map<String, Column> result = new HashMap<>();
        for (Object column : value) {
            if (column instanceof Column) {
                // Entries that are not Column are dropped. Duplicate names keep the last one, and
                // keys are case-sensitive.
                result.put(((Column) column).getName(), (Column) column);
            }
        }
        return result;
    }
}
