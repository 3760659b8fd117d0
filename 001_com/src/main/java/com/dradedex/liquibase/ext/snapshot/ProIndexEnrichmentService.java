/*
 * Fills Index objects from metadata rows during a snapshot, and is offered only with a valid Pro
 * license (priority 2, otherwise -1). enrichIndex copies uniqueness, the PostgreSQL access method,
 * the tablespace and SQL Server options. handleIncludedColumn collects SQL Server INCLUDE columns,
 * and handleColumn decides per row whether a key column is a plain column or an expression.
 * handleColumn marks plain columns as not computed (false), and postProcessIndexes later clears
 * that false to null. postProcessIndexes therefore has to run after every column has been added.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.IndexExpressionServiceFactory;
import liquibase.snapshot.jvm.IndexEnrichmentService;
import liquibase.structure.core.Column;
import liquibase.structure.core.Index;
import liquibase.util.StringUtil;

/**
 * License-gated enrichment for Index snapshots.
 * Handles MSSQL attributes (FILL_FACTOR, PAD_INDEX, INCLUDE columns, etc.),
 * tablespace, and non-unique handling.
 */
public class ProIndexEnrichmentService implements IndexEnrichmentService {

    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) return -1;
        return 2;
    }

    @Override
    public void enrichIndex(Index index, CachedRow row, Database database) {
        Boolean nonUnique = row.getBoolean("NON_UNIQUE");
        // NON_UNIQUE true gives unique false; a null value leaves the index's uniqueness
        // untouched.
        if ( nonUnique != null ) {
            index.setUnique(!nonUnique);
        }

        if ( database instanceof  PostgresDatabase ) {
            index.setUsing(row.getString("INDEX_TYPE"));
        }

        String tablespaceName = row.getString("TABLESPACE_NAME");
        // The tablespace is set only when the row has one and the database supports tablespaces.
        if (tablespaceName != null && database.supportsTablespaces()) {
            index.setTablespace(tablespaceName);
        }

        if (database instanceof MSSQLDatabase) {
            enrichMssqlAttributes(index, row);
        }
    }

    /**
     * Copies SQL Server index options into named index attributes as read from the row, null
     * values included. The cast on NO_RECOMPUTE expects a Boolean or null.
     */
    private void enrichMssqlAttributes(Index index, CachedRow row) {
        // SQL Server index options, stored as index attributes.
        Boolean recompute = (Boolean) row.get("NO_RECOMPUTE");
        if (recompute != null) {
            // Example: NO_RECOMPUTE true is stored as recomputeStatistics false.
            recompute = !recompute;     // invert: DB stores NO_ action (0/1), we want STATISTICS action
        }

        index.setAttribute("padIndex", row.get("IS_PADDED"));
        index.setAttribute("fillFactor", row.get("FILL_FACTOR"));
        index.setAttribute("ignoreDuplicateKeys", row.get("IGNORE_DUP_KEY"));
        index.setAttribute("recomputeStatistics", recompute);
        index.setAttribute("incrementalStatistics", row.get("IS_INCREMENTAL"));
        index.setAttribute("allowRowLocks", row.get("ALLOW_ROW_LOCKS"));
        index.setAttribute("allowPageLocks", row.get("ALLOW_PAGE_LOCKS"));
    }

    @Override
    public boolean handleIncludedColumn(Index index, String columnName, CachedRow row, Database database) {
        // On other databases nothing is recorded and false is returned.
        if (!(database instanceof MSSQLDatabase)) {
            return false;
        }

        @SuppressWarnings("unchecked")
        List<String> includedColumns = index.getAttribute("includedColumns", List.class);
        // The list is created on the first included column and kept on the index. Later calls
        // append to it in call order, without removing duplicates.
        if (includedColumns == null) {
            includedColumns = new ArrayList<>();
            index.setAttribute("includedColumns", includedColumns);
        }
        includedColumns.add(columnName);
        return true;
    }

    @Override
    public boolean handleColumn(Index index, String columnName, Boolean descending, CachedRow row, Database database) {
        // trimToNull turns a blank filter condition into null.
        String definition = StringUtil.trimToNull(row.getString("FILTER_CONDITION"));

        if (definition != null && !(database instanceof OracleDatabase)) {
            // Double quotes are stripped everywhere except Oracle, for example "\"AMOUNT\" > 0"
            // becomes AMOUNT > 0.
            definition = definition.replaceAll("\"", "");
        }

        // A row with neither a name nor an expression adds nothing but still counts as handled.
        if (columnName == null && definition == null) {
            return true;
        }

        // Oracle: a definition that is just a (quoted) plain identifier is treated as the column
        if (database instanceof OracleDatabase oracle) {
            if (definition != null && columnName != null) {
                // The regex removes one optional leading and trailing quote, so "\"ENAME\""
                // becomes ENAME. If that is a valid identifier and not a function, it replaces the
                // column name and the definition is dropped.
                String potentialColumn = definition.replaceFirst("^\"?(.*?)\"?$", "$1");
                if (oracle.isValidOracleIdentifier(potentialColumn, Index.class)
                        && !oracle.isFunction(potentialColumn)) {
                    columnName = potentialColumn;
                    definition = null;
                }
            }
        }

        boolean isSimpleColumn;
        // PostgreSQL treats a name containing "(" as an expression, for example lower(name); SQL
        // Server always treats it as a plain column; other databases do so only when there is no
        // definition.
        if (database instanceof PostgresDatabase) {
            isSimpleColumn = columnName == null || !columnName.contains("(");
        } else if (database instanceof MSSQLDatabase) {
            isSimpleColumn = true;
        } else {
            isSimpleColumn = definition == null;
        }

        if (isSimpleColumn) {
            index.addColumn(new Column(columnName)
                    .setComputed(false)
                    .setDescending(descending)
                    .setRelation(index.getRelation()));
        } else {
            // The definition is preferred over the column name and rewritten by the database's
            // IndexExpressionService. The true argument to setName marks the name as computed.
            String expression = (definition != null) ? definition : columnName;
            expression = IndexExpressionServiceFactory.getInstance().getService(database).processExpression(expression, database);
            index.addColumn(new Column()
                    .setRelation(index.getRelation())
                    .setName(expression, true));
        }
        return true;
    }

    @Override
    public void postProcessIndexes(Map<String, Index> foundIndexes, Database database) {
        for (Index index : foundIndexes.values()) {
            for (Column column : index.getColumns()) {
                // Only an explicit FALSE is cleared to null; TRUE and null stay as they are.
                if (Boolean.FALSE.equals(column.getComputed())) {
                    column.setComputed(null);
                }
            }
        }
    }
}
