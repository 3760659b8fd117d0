/*
 * Builds the storage clause for an index on a DB2Database from the index's catalog row. getQuery
 * joins the index to its tablespace, its table and any XML pattern, and processRow appends clause
 * fragments from that row in a fixed order. Each fragment starts with a space, so MINPCTUSED 10,
 * REVERSE_SCANS Y, PAGESPLIT S, COLLECTSTATISTICS Y and COMPRESSION N give " MINPCTUSED 10 ALLOW
 * REVERSE SCANS PAGE SPLIT SYMMETRIC COLLECT STATISTICS COMPRESS NO".
 */
package com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.db2;

import java.util.Map;

import liquibase.database.Database;
import liquibase.database.core.DB2Database;
import liquibase.structure.DatabaseObject;

public class Db2IndexHandler extends BaseDb2Handler {

    @Override
    public boolean supports(Database database, DatabaseObject foundObject) {
        // Narrows the base check to DB2Database, so other DB2 variants are left to later handlers
        // in the generator's list.
        return super.supports(database, foundObject) && database instanceof DB2Database;
    }

    @Override
    protected String getQuery(DatabaseObject foundObject) {

        // The left outer join keeps indexes that have no XML pattern. For those, the XML columns
        // come back null and add no text. The index name is placed inside the quoted literal as
        // given.
        String sql = "select collectstatistics, idx.minpctused, idx.reverse_scans, idx.pagesplit, idx" +
                ".compression, s.tbspace, s.definer, s.ngname," +
                " x.pattern as xml_pattern, x.datatype as xml_out_type, x.length as xml_out_length, x" +
                ".hashed as xml_hashed, x.typemodel as xml_typemodel," +
                " t.tbspace as table_tablespace from sysibm.sysindexes idx" +
                " join sysibm.systablespaces s on idx.tbspaceid=s.tbspaceid" +
                " join sysibm.systables t on idx.tbname=t.name and idx.tbcreator=t.creator" +
                " left outer join sysibm.sysindexxmlpatterns x" +
                " on idx.name=x.indname and idx.creator=x.indschema" +
                " where idx.name='" + foundObject.getName() + "'";
        // Without a schema the filter is by name alone, so same-named indexes in different schemas
        // can all match, and the base class keeps the first row.
        if (foundObject.getSchema() != null) {
            sql += " and idx.creator='" + foundObject.getSchema().getCatalogName() + "'";
        }
        return sql;
    }

    @Override
    protected void processRow(Database database, DatabaseObject foundObject, StringBuilder storageOptions, Map<String, ?> row) {
        // The order of these calls is the order of the clauses in the output string.
        appendPartitioned(storageOptions, row);
        appendXmlPattern(storageOptions, row);
        appendMinpctused(storageOptions, row);
        appendReverseScans(storageOptions, row);
        appendPageSplit(storageOptions, row);
        appendCollectStatistics(storageOptions, row);
        appendCompression(storageOptions, row);
    }

    private void appendPartitioned(StringBuilder storageOptions, Map<String, ?> row) {
        // NOT PARTITIONED IN is written only when the table's tablespace is null, the index has a
        // tablespace, and that tablespace is neither defined by SYSIBM nor in node group
        // IBMCATGROUP.
        if (row.get("TABLE_TABLESPACE") == null && row.get("TBSPACE") != null
                && !((String) row.get("DEFINER")).trim().equals("SYSIBM")
                && !((String) row.get("NGNAME")).trim().equals("IBMCATGROUP")) {
            storageOptions.append(" NOT PARTITIONED IN ").append(row.get("TBSPACE"));
        }
    }

    private void appendMinpctused(StringBuilder storageOptions, Map<String, ?> row) {
        if (row.get("MINPCTUSED") != null) {
            storageOptions.append(" MINPCTUSED ").append(row.get("MINPCTUSED"));
        }
    }

    private void appendReverseScans(StringBuilder storageOptions, Map<String, ?> row) {
        if (row.get("REVERSE_SCANS") != null) {
            // Any non-null value other than Y gives DISALLOW.
            if ("Y".equals(row.get("REVERSE_SCANS"))) {
                storageOptions.append(" ALLOW REVERSE SCANS");
            } else {
                storageOptions.append(" DISALLOW REVERSE SCANS");
            }
        }
    }

    private void appendPageSplit(StringBuilder storageOptions, Map<String, ?> row) {
        if (row.get("PAGESPLIT") != null) {
            // An unrecognised PAGESPLIT code appends nothing.
            if ("S".equals(row.get("PAGESPLIT"))) {
                storageOptions.append(" PAGE SPLIT SYMMETRIC");
            } else if ("H".equals(row.get("PAGESPLIT"))) {
                storageOptions.append(" PAGE SPLIT HIGH");
            } else if ("L".equals(row.get("PAGESPLIT"))) {
                storageOptions.append(" PAGE SPLIT LOW");
            }
        }
    }

    private void appendCollectStatistics(StringBuilder storageOptions, Map<String, ?> row) {
        // Comparing against constants copes with a null column without a check, and a null or any
        // other value appends no statistics clause.
        if ("Y".equals(row.get("COLLECTSTATISTICS"))) {
            storageOptions.append(" COLLECT STATISTICS");
        } else if ("S".equals(row.get("COLLECTSTATISTICS"))) {
            storageOptions.append(" COLLECT SAMPLED DETAILED STATISTICS");
        } else if ("D".equals(row.get("COLLECTSTATISTICS"))) {
            storageOptions.append(" COLLECT UNSAMPLED DETAILED STATISTICS");
        }
    }
}
