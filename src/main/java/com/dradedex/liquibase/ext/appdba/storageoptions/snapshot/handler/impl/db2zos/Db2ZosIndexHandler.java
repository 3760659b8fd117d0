/*
 * Builds the storage-option clause text for a Db2 for z/OS index from the system catalog. getQuery
 * selects one index by name, and by creator when a schema is known, joining SYSINDEXES to
 * SYSINDEXPART, plus the first key target for indexes whose extension type is 'V'. processRow
 * takes a result row and appends each clause, each starting with a space, to the shared
 * StringBuilder in a fixed order. The partition clause runs its own catalog query through the
 * current Scope's "jdbc" executor. FREEPAGE 0, PCTFREE 10 and PIECESIZE 0 are left out of the
 * text.
 */
package com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.db2zos;

import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.db2.BaseDb2Handler;

import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.Scope;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.util.StringUtil;

public class Db2ZosIndexHandler extends BaseDb2Handler {

    /**
     * Sentinel for PQTY/SQTY and SPACE: getAllocationSpace leaves it unscaled, and SPACE equal to
     * it produces DEFINE NO.
     */
    private static final int NOT_USED = -1;
    /**
     * Shared by FREEPAGE and PIECESIZE: a value equal to 0 is not written.
     */
    private static final int DEFAULT_FREEPAGE_PIECESIZE_VALUE = 0;
    /**
     * Multiplier applied to PQTY and SQTY before they are written as PRIQTY/SECQTY.
     */
    private static final int STORAGE_BLOCK_SIZE = 4;
    private static final int DEFAULT_PCTFREE_VALUE = 10;

    @Override
    public boolean supports(Database database, DatabaseObject foundObject) {
        // Adds the Db2zDatabase requirement to whatever the base handler accepts.
        return super.supports(database, foundObject) && database instanceof Db2zDatabase;
    }

    @Override
    protected String getQuery(DatabaseObject foundObject) {
        // The LEFT OUTER JOIN keeps indexes that have no key-target row, with the xml_ columns
        // null. Because the IX_EXTENSION_TYPE = 'V' test sits in the ON clause, it limits which
        // indexes get key-target data instead of dropping rows.
        String sql = "SELECT DISTINCT " +
                "idx.NAME, " +
                "idx.CLUSTERING, " +
                "idx.PADDED, " +
                "ip.STORTYPE, " +
                "ip.STORNAME, " +
                "ip.VCATNAME, " +
                "ip.PQTY, " +
                "ip.SQTY, " +
                "idx.ERASERULE  AS ERASE, " +
                "ip.FREEPAGE, " +
                "ip.PCTFREE, " +
                "ip.GBPCACHE, " +
                "ip.SPACE, " +
                "idx.COMPRESS   AS COMPRESSION, " +
                "idx.BPOOL, " +
                "idx.CLOSERULE AS CLOSE, " +
                "idx.PIECESIZE, " +
                "idx.COPY, " +
                "x.DERIVED_FROM AS xml_pattern, " +
                "x.TYPENAME     AS xml_out_type, " +
                "x.LENGTH       AS xml_out_length " +
                "FROM SYSIBM.SYSINDEXES idx " +
                "INNER JOIN SYSIBM.SYSINDEXPART ip " +
                "ON idx.NAME = ip.IXNAME " +
                "AND idx.CREATOR = ip.IXCREATOR " +
                "LEFT OUTER JOIN SYSIBM.SYSKEYTARGETS x " +
                "ON idx.NAME = x.IXNAME " +
                "AND idx.CREATOR = x.IXSCHEMA " +
                "AND x.KEYSEQ = 1 " +
                "AND idx.IX_EXTENSION_TYPE = 'V' " +
                "WHERE idx.NAME='" + escapeSqlLiteral(foundObject.getName()) + "'";

        // Without a schema the match is by name alone, so same-named indexes of several creators
        // can all come back.
        if (foundObject.getSchema() != null) {
            sql += " and idx.CREATOR='" + escapeSqlLiteral(foundObject.getSchema().getName()) + "'";
        }

        return sql;
    }

    /**
     * Clauses come out in the order of the calls below, so reordering these calls reorders the
     * generated text.
     */
    @Override
    protected void processRow(Database database, DatabaseObject foundObject,
                              StringBuilder storageOptions,
                              Map<String, ?> row) throws DatabaseException {
        // xml index
        appendXmlPattern(storageOptions, row);
        // cluster or not cluster
        appendCluster(storageOptions, row);
        // padded or not padded
        appendPadded(storageOptions, row);
        // using
        appendUsing(storageOptions, row);
        // free page
        appendFreePage(storageOptions, row);
        // pctfree
        appendPctFree(storageOptions, row);
        // gbpcache
        appendGbpCache(storageOptions, row);
        // define
        appendDefine(storageOptions, row);
        // compress yes or no
        appendCompression(storageOptions, row);
        // partition
        appendPartition(database, foundObject, storageOptions);
        // bufferpool
        appendBufferPool(storageOptions, row);
        // close yes or no
        appendYesNoOption(storageOptions, row.get("CLOSE"), "CLOSE");
        // piecesize
        appendPieceSize(storageOptions, row);
        // copy yes or no
        appendYesNoOption(storageOptions, row.get("COPY"), "COPY");
    }

    private void appendCluster(StringBuilder storageOptions, Map<String, ?> row) {
        if(row.get("CLUSTERING") != null) {
            if("Y".equals(row.get("CLUSTERING"))) {
                storageOptions.append(" CLUSTER");
            } else {
                storageOptions.append(" NOT CLUSTER");
            }
        }
    }

    private void appendPadded(StringBuilder storageOptions, Map<String, ?> row) {
        String padded = StringUtil.trimToNull(String.valueOf(row.get("PADDED")));
        if(padded != null) {
            if("Y".equals(row.get("PADDED"))) {
                storageOptions.append(" PADDED");
            } else {
                storageOptions.append(" NOT PADDED");
            }
        }
    }

    private void appendUsing(StringBuilder storageOptions, Map<String, ?> row) {
        if(row.get("STORTYPE") != null) {
            storageOptions.append(" USING");
            // 'E' writes the VCAT name only; 'I' writes the storage group, both quantities and
            // ERASE; any other code writes just the USING keyword.
            if("E".equals(row.get("STORTYPE"))) {
                storageOptions.append(" VCAT ").append(row.get("VCATNAME"));
            } else if("I".equals(row.get("STORTYPE"))){
                storageOptions.append(" STOGROUP ").append(row.get("STORNAME"));
                // Integer.parseInt throws NumberFormatException if PQTY or SQTY is not numeric
                // text. For example, PQTY 12 becomes PRIQTY 48, while -1 stays -1.
                storageOptions.append(" PRIQTY ").append(getAllocationSpace(Integer.parseInt(String.valueOf(row.get("PQTY")))));
                storageOptions.append(" SECQTY ").append(getAllocationSpace(Integer.parseInt(String.valueOf(row.get("SQTY")))));
                appendYesNoOption(storageOptions, row.get("ERASE"), "ERASE");
            }
        }
    }

    private void appendFreePage(StringBuilder storageOptions, Map<String, ?> row) {
        String freePage = StringUtil.trimToNull(String.valueOf(row.get("FREEPAGE")));
        // For example, FREEPAGE 5 writes " FREEPAGE 5", and 0 writes nothing.
        if(freePage != null && Integer.parseInt(freePage) != DEFAULT_FREEPAGE_PIECESIZE_VALUE) {
            storageOptions.append(" FREEPAGE ").append(freePage);
        }
    }

    private void appendPctFree(StringBuilder storageOptions, Map<String, ?> row) {
        String pctFree = StringUtil.trimToNull(String.valueOf(row.get("PCTFREE")));
        if(pctFree != null && Integer.parseInt(pctFree) != DEFAULT_PCTFREE_VALUE) {
            storageOptions.append(" PCTFREE ").append(pctFree);
        }
    }

    private void appendGbpCache(StringBuilder storageOptions, Map<String, ?> row) {
        String gbpCache = StringUtil.trimToNull(String.valueOf(row.get("GBPCACHE")));
        if(gbpCache != null) {
            storageOptions.append(" GBPCACHE");

            // Only code 'A' maps to ALL; any other non-blank code is written as NONE.
            if("A".equals(gbpCache)) {
                storageOptions.append(" ALL");
            } else {
                storageOptions.append(" NONE");
            }
        }
    }

    private void appendDefine(StringBuilder storageOptions, Map<String, ?> row) {
        String space = StringUtil.trimToNull(String.valueOf(row.get("SPACE")));
        // SPACE values other than -1 add nothing.
        if(space != null && Integer.parseInt(space) == NOT_USED) {
            storageOptions.append(" DEFINE NO");
        }
    }

    /**
     * Lists the limit key of every partition, excluding rows with PARTITION 0. If there are no
     * partitions, no clause is written. The filter is by index name and, when known, by creator.
     */
    private void appendPartition(Database database, DatabaseObject foundObject, StringBuilder storageOptions) throws DatabaseException {
        String sql = "SELECT PARTITION, LIMITKEY AS ENDING " +
                "FROM SYSIBM.SYSINDEXPART " +
                "WHERE IXNAME = '" + escapeSqlLiteral(foundObject.getName()) + "' " +
                "AND PARTITION <> 0";
        if (foundObject.getSchema() != null) {
            sql += " AND IXCREATOR = '" + escapeSqlLiteral(foundObject.getSchema().getName()) + "'";
        }

        // A separate round trip on each call, returning one row per non-zero partition of the
        // index.
        List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database).queryForList(new RawSqlStatement(sql));
        if (!rows.isEmpty()) {
            storageOptions.append(" PARTITION BY RANGE (");
            // end counts down so a comma follows every entry except the last. For example, two
            // rows give "PARTITION 1 ENDING AT (k1),PARTITION 2 ENDING AT (k2)".
            int end = rows.size() - 1;
            for (Map<String, ?> row : rows) {
                storageOptions.append("PARTITION ").append(row.get("PARTITION")).append(" ENDING AT (").append(row.get("ENDING")).append(")");

                if(end != 0) {
                    storageOptions.append(",");
                }

                end--;
            }
            storageOptions.append(")");
        }
    }

    private void appendBufferPool(StringBuilder storageOptions, Map<String, ?> row) {
        if(row.get("BPOOL") != null) {
            storageOptions.append(" BUFFERPOOL ").append(row.get("BPOOL"));
        }
    }

    private void appendPieceSize(StringBuilder storageOptions, Map<String, ?> row) {
        String pieceSize = StringUtil.trimToNull(String.valueOf(row.get("PIECESIZE")));
        if(pieceSize != null && Integer.parseInt(pieceSize) != DEFAULT_FREEPAGE_PIECESIZE_VALUE) {
            // For example, PIECESIZE 2097152 writes " PIECESIZE 2097152K".
            storageOptions.append(" PIECESIZE ").append(pieceSize).append("K");
        }
    }

    /**
     * Writes nothing for null. Only "Y" becomes YES; any other value becomes NO. Used for CLOSE,
     * COPY and ERASE.
     */
    private void appendYesNoOption(StringBuilder storageOptions, Object value, String name) {
        if(value != null) {
            storageOptions.append(" ").append(name).append(" ");
            if("Y".equals(value)) {
                storageOptions.append("YES");
            } else {
                storageOptions.append("NO");
            }
        }
    }

    /**
     * For example, 25 returns 100 and -1 returns -1.
     */
    private int getAllocationSpace(int value) {
        if (value != NOT_USED) {
            value = value * STORAGE_BLOCK_SIZE;
        }
        return value;
    }

    // doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
