/*
 * Builds the storage-option clause text for a Db2 for z/OS table from the system catalog. getQuery
 * returns the table with its table space, database and lowest-numbered table-space partition.
 * processRow reads PARTKEYCOLNUM from that row. When it is "0", every clause helper runs;
 * otherwise only the location, partitioning and hash-organization clauses are written. The
 * partitioning and hash clauses run further catalog queries through the current Scope's "jdbc"
 * executor, and several helpers write nothing when the table space's IMPLICIT flag is "N".
 */
package com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.db2zos;

import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.db2.BaseDb2Handler;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import liquibase.database.Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.Scope;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Table;
import liquibase.util.StringUtil;

public class Db2ZosTableHandler extends BaseDb2Handler {

    @Override
    public boolean supports(Database database, DatabaseObject foundObject) {
        // Does not consult the base handler's supports. Any Table on a Db2zDatabase is accepted.
        return database instanceof Db2zDatabase &&
                foundObject instanceof Table;
    }

    @Override
    protected String getQuery(DatabaseObject foundObject) {
        // DSSIZE is divided by 1048576 (1024 * 1024) and the output appends G, so 4194304 becomes
        // 4. The same quotient is selected under two aliases, one read by the partition-by-size
        // clause and one by the DSSIZE clause. The partition join is limited to the table space's
        // first partition, so one row comes back.
        String sql = "SELECT DISTINCT db.IMPLICIT AS DB_IMPLICIT," +
                " t.DBNAME AS DB_NAME," +
                " t.TSNAME  AS TBSPACE," +
                " t.TYPE AS TABLE_TYPE," +
                " t.NAME AS TABLE_NAME," +
                " t.OWNER AS TBL_DEFINER," +
                " t.EDPROC AS EDITPROC," +
                " t.VALPROC AS VALIDPROC," +
                " t.AUDITING AS AUDIT," +
                " t.DATACAPTURE," +
                " t.CLUSTERTYPE AS RESTRICT_ON_DROP," +
                " t.ENCODING_SCHEME AS CCSID," +
                " t.PARTKEYCOLNUM," +
                " t.SPLIT_ROWS AS VOLATILE_CARDINALITY," +
                " t.APPEND," +
                " tsp.LOG as LOGGED," +
                " tsp.DSSIZE/1048576 AS PARTITION_SIZE," +
                " tsp.DSSIZE/1048576 AS DSSIZE," +
                " tsp.BPOOL AS BUFFERPOOL," +
                " tsp.MEMBER_CLUSTER," +
                " tsp.IMPLICIT," +
                " tbpart.COMPRESS," +
                " tbpart.TRACKMOD" +
                " FROM SYSIBM.SYSTABLES t" +
                " INNER JOIN SYSIBM.SYSTABLESPACE tsp" +
                " ON t.TSNAME= tsp.NAME AND t.DBNAME= tsp.DBNAME" +
                " INNER JOIN SYSIBM.SYSDATABASE db" +
                " ON tsp.DBNAME = db.NAME AND t.DBNAME = db.NAME" +
                " INNER JOIN SYSIBM.SYSTABLEPART tbpart" +
                " ON t.TSNAME= TBPART.TSNAME AND t.DBNAME= tbpart.DBNAME" +
                " WHERE t.NAME='" + escapeSqlLiteral(foundObject.getName()) + "'" +
                " AND tbpart.PARTITION = (SELECT MIN(p.PARTITION) FROM SYSIBM.SYSTABLEPART p" +
                " WHERE p.DBNAME = t.DBNAME AND p.TSNAME = t.TSNAME)";

        // The CREATOR filter uses the schema object's string form, not getName().
        if (foundObject.getSchema() != null) {
            sql += " AND t.CREATOR='" + escapeSqlLiteral(String.valueOf(foundObject.getSchema())) + "'";
        }

        return sql;

    }

    /**
     * Selects the partitioning-key columns in key sequence order.
     */
    private String getQueryPartitionsByRangeBase(DatabaseObject foundObject) {
        String sql = "SELECT col.NAME AS COLUMN_NAME," +
                "col.PARTKEY_ORDERING AS ASC_OR_DESC FROM SYSIBM.SYSCOLUMNS col " +
                " WHERE col.TBNAME='" + escapeSqlLiteral(foundObject.getName()) + "'" +
                "AND col.PARTKEY_COLSEQ > 0";

        if (foundObject.getSchema() != null) {
            sql += " AND COL.TBCREATOR ='" + escapeSqlLiteral(String.valueOf(foundObject.getSchema())) + "'";
        }
        // Appended after the optional creator filter so that ORDER BY ends the statement.
        sql += " ORDER BY col.PARTKEY_COLSEQ";

        return sql;

    }

    private String getQueryPartitionsByRange(DatabaseObject foundObject) {
        // Returns one row per non-zero partition of the table's table space, with its limit key
        // and hash space.
        String sql = "SELECT st_p.PARTITION AS PARTITION_NUMBER, " +
                "st_p.LIMITKEY AS ENDING, " +
                "st_p.HASHSPACE AS HASH_SPACE " +
                "FROM SYSIBM.SYSTABLESPACE ts " +
                "INNER JOIN SYSIBM.SYSTABLES t " +
                "ON ts.NAME = t.TSNAME AND ts.DBNAME = t.DBNAME " +
                "INNER JOIN SYSIBM.SYSTABLEPART st_p " +
                "ON st_p.TSNAME = t.TSNAME AND t.DBNAME=st_p.DBNAME " +
                "WHERE t.NAME ='" + escapeSqlLiteral(foundObject.getName()) + "'" + "AND st_p.PARTITION <> 0";


        if (foundObject.getSchema() != null) {
            sql += " AND t.CREATOR='" + escapeSqlLiteral(String.valueOf(foundObject.getSchema())) + "'";
        }

        return sql;

    }

    /**
     * Yields rows only for hash-organized table spaces, one per hash key column matched through
     * SYSCOLUMNS, in key order. The hash space comes from the table space.
     */
    private String getQueryOrganizationClause(DatabaseObject foundObject) {
        String sql = "SELECT DISTINCT ts.ORGANIZATIONTYPE AS ORGINIZED_BY_HASH, " +
                "ts.HASHSPACE AS HASH_SPACE, col.NAME, col.HASHKEY_COLSEQ " +
                "FROM SYSIBM.SYSTABLESPACE ts " +
                "JOIN SYSIBM.SYSTABLES t ON ts.NAME = t.TSNAME AND ts.DBNAME = t.DBNAME " +
                "JOIN SYSIBM.SYSCOLUMNS col ON col.TBNAME = t.NAME " +
                "WHERE t.NAME = '" + escapeSqlLiteral(foundObject.getName()) + "' ";

        if (foundObject.getSchema() != null) {
            sql += "AND col.TBCREATOR = '" + escapeSqlLiteral(String.valueOf(foundObject.getSchema())) + "' AND " +
                    "t.CREATOR='" + escapeSqlLiteral(String.valueOf(foundObject.getSchema())) + "' ";
        }

        // Kept last so the optional creator filters land before ORDER BY. Because SYSCOLUMNS is
        // joined by table name only, the TBCREATOR filter is what keeps columns of same-named
        // tables in other schemas out.
        sql += "AND ts.ORGANIZATIONTYPE = 'H' AND col.HASHKEY_COLSEQ > 0 ORDER BY col.HASHKEY_COLSEQ";

        return sql;
    }

    @Override
    protected void processRow(Database database,
                              DatabaseObject foundObject,
                              StringBuilder storageOptions,
                              Map<String, ?> row) throws DatabaseException {

        // PARTKEYCOLNUM must be non-null here, or toString throws NullPointerException.
        if ("0".equalsIgnoreCase(StringUtil.trimToNull(row.get("PARTKEYCOLNUM").toString()))) {

            // DATABASE NAME AND TS NAME
            appendDatabaseAndTableSpace(row, storageOptions);

            // PARTITION BY RANGE
            appendPartition(row, database, foundObject, storageOptions);

            // ORGANIZE BY HASH
            appendOrganizationClause(database, foundObject, storageOptions);

            // EDITPROC
            appendEditProcedure(row, storageOptions);

            // VALIDPROC
            appendValidationExitRoutine(row, storageOptions);

            // AUDIT
            appendAuditing(row, storageOptions);

            // DATA CAPTURE
            appendDataCapture(row, storageOptions);

            // RESTRICT ON DROP
            appendRestrictionOnDrop(row, storageOptions);

            // CCSID ASCII, UNICODE, EBCDIC
            appendEncodingScheme(row, storageOptions);

            // VOLATILE CARDINALITY
            appendVolatile(row, storageOptions);

            // LOGGED
            appendLogged(row, storageOptions);

            // COMPRESS
            appendCompress(row, storageOptions);

            // APPEND
            appendAppending(row, storageOptions);

            // DSSIZE
            appendDSSIZE(row, storageOptions);

            // BUFFERPOOL NAME
            appendBufferPool(row, storageOptions);

            // MEMBER CLUSTER
            appendMemberCluster(row, storageOptions);

            // TRACK MODIFICATION STATUS
            appendTrackPageModifications(row, storageOptions);

        } else {

            // DATABASE NAME AND TS NAME
            appendDatabaseAndTableSpace(row, storageOptions);

            // PARTITION BY RANGE
            appendPartition(row, database, foundObject, storageOptions);

            // ORGANIZE BY HASH
            appendOrganizationClause(database, foundObject, storageOptions);

        }

    }

    private void appendDatabaseAndTableSpace(Map<String, ?> row, StringBuilder storageOptions) {

        // Three cases. An implicit table space in an explicit database, not owned by SYSIBM and
        // not type 'D', gives "IN DATABASE db". Type 'D' gives "IN ACCELERATOR" with the table
        // name. Explicit table space and database give "IN db.ts". Anything else writes nothing.
        if ("Y".equalsIgnoreCase(StringUtil.trimToNull(row.get("IMPLICIT").toString())) &&
                "N".equalsIgnoreCase(StringUtil.trimToNull(row.get("DB_IMPLICIT").toString())) &&
                !((String) row.get("TBL_DEFINER")).trim().equalsIgnoreCase("SYSIBM") &&
                !row.get("TABLE_TYPE").toString().equalsIgnoreCase("D")) {

            // TBL_DEFINER is cast to String, so that column must come back as a String.
            storageOptions.append(" IN DATABASE ").append(row.get("DB_NAME"));

        } else if (row.get("TABLE_TYPE").toString().equalsIgnoreCase("D")) {
            storageOptions.append(" IN ACCELERATOR ").append(row.get("TABLE_NAME"));
        } else if (!row.get("TBSPACE").toString().isEmpty() &&
                "N".equalsIgnoreCase(StringUtil.trimToNull(row.get("IMPLICIT").toString())) &&
                "N".equalsIgnoreCase(StringUtil.trimToNull(row.get("DB_IMPLICIT").toString())) &&
                !((String) row.get("TBL_DEFINER")).trim().equalsIgnoreCase("SYSIBM") &&
                !row.get("TABLE_TYPE").toString().equalsIgnoreCase("D")) {

            // For example, DB_NAME DB1 and TBSPACE TS1 write " IN DB1.TS1".
            storageOptions.append(" IN ").append(row.get("DB_NAME")).append(".").append(row.get("TBSPACE"));

        }
    }

    private void appendPartition(Map<String, ?> row, Database database,
                                 DatabaseObject foundObject,
                                 StringBuilder storageOptions) throws DatabaseException {
        // The casts require both columns to come back as Integer; another numeric type would fail
        // the cast.
        Optional<Integer> partKeyColNum = Optional.ofNullable((Integer) row.get("PARTKEYCOLNUM"));
        Optional<Integer> partitionSize = Optional.ofNullable((Integer) row.get("PARTITION_SIZE"));
        // Range partitioning takes precedence. Size partitioning is written only when there are no
        // key columns and the size is non-zero. For example, DSSIZE 4194304 gives PARTITION_SIZE 4
        // and " PARTITION BY SIZE EVERY 4 G ".
        if (partKeyColNum.isPresent() &&
                !partKeyColNum.get().equals(0)) {
            getPartitionByRange(database, storageOptions, foundObject);
        } else if (partitionSize.isPresent() &&
                !partitionSize.get().equals(0)) {
            storageOptions.append(" PARTITION BY SIZE")
                    .append(" EVERY ")
                    .append(partitionSize.get())
                    .append(" G ");
        }
    }

    private void appendOrganizationClause(Database database,
                                          DatabaseObject foundObject,
                                          StringBuilder storageOptions) throws DatabaseException {

        List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database).queryForList(new RawSqlStatement(getQueryOrganizationClause(foundObject)));
        // The query already returns rows only for table spaces of type 'H', so the first-row check
        // agrees with that filter.
        if (rows.size() > 0 &&
                "H".equalsIgnoreCase(StringUtil.trimToNull(rows.get(0).get("ORGINIZED_BY_HASH").toString()))) {
            storageOptions.append(" ORGANIZE BY HASH UNIQUE (");
            int end = rows.size() - 1;
            for (Map<String, ?> row : rows) {
                storageOptions.append(row.get("NAME"));
                if (end != 0) {
                    storageOptions.append(", ");
                }
                end--;
            }
            // HASH_SPACE comes from the table space, so the first row's value stands for all rows.
            // For example, columns A and B with hash space 64 give " ORGANIZE BY HASH UNIQUE (A,
            // B) HASH SPACE 64 K".
            storageOptions.append(")").append(" HASH SPACE ").append(rows.get(0).get("HASH_SPACE")).append(" K");
        }
    }

    private void appendEditProcedure(Map<String, ?> row, StringBuilder storageOptions) {
        // An empty string means no edit routine; a null value would throw on toString.
        if (!row.get("EDITPROC").toString().isEmpty()) {
            storageOptions.append(" EDITPROC ").append(row.get("EDITPROC")).append(" WITH ROW ATTRIBUTES ");
        }
    }

    private void appendValidationExitRoutine(Map<String, ?> row, StringBuilder storageOptions) {
        if (!row.get("VALIDPROC").toString().isEmpty()) {
            storageOptions.append(" VALIDPROC ").append(row.get("VALIDPROC"));
        }
    }

    private void appendAuditing(Map<String, ?> row, StringBuilder storageOptions) {
        // 'A' gives ALL, 'C' gives CHANGE and an empty value gives NONE; any other code writes
        // nothing.
        if (row.get("AUDIT").toString().equalsIgnoreCase("A")) {
            storageOptions.append(" AUDIT ALL ");
        } else if (row.get("AUDIT").toString().equalsIgnoreCase("C")) {
            storageOptions.append(" AUDIT CHANGE ");
        } else if (row.get("AUDIT").toString().isEmpty()) {
            storageOptions.append(" AUDIT NONE ");
        }
    }

    private void appendDataCapture(Map<String, ?> row, StringBuilder storageOptions) {
        // Only 'Y' gives CHANGES; every other value, including empty, gives NONE.
        if (row.get("DATACAPTURE").toString().equalsIgnoreCase("Y")) {
            storageOptions.append(" DATA CAPTURE CHANGES ");
        } else {
            storageOptions.append(" DATA CAPTURE NONE ");
        }
    }

    private void appendRestrictionOnDrop(Map<String, ?> row, StringBuilder storageOptions) {
        if (row.get("RESTRICT_ON_DROP").toString().equalsIgnoreCase("Y")) {
            storageOptions.append(" WITH RESTRICT ON DROP");
        }
    }

    private void appendEncodingScheme(Map<String, ?> row, StringBuilder storageOptions) {
        // Codes other than E, U or A write no CCSID clause.
        if (row.get("CCSID").toString().equalsIgnoreCase("E")) {
            storageOptions.append(" CCSID EBCDIC ");
        } else if (row.get("CCSID").toString().equalsIgnoreCase("U")) {
            storageOptions.append(" CCSID UNICODE ");
        } else if (row.get("CCSID").toString().equalsIgnoreCase("A")) {
            storageOptions.append(" CCSID ASCII ");
        }

    }

    private void appendVolatile(Map<String, ?> row, StringBuilder storageOptions) {
        if (row.get("VOLATILE_CARDINALITY").toString().equalsIgnoreCase("Y")) {
            storageOptions.append(" VOLATILE CARDINALITY ");
        } else {
            storageOptions.append(" NOT VOLATILE CARDINALITY ");
        }
    }

    private void appendLogged(Map<String, ?> row, StringBuilder storageOptions) {
        // This early return on IMPLICIT "N" is repeated in the compress, buffer pool, member
        // cluster and TRACKMOD helpers. Those clauses are written only for table spaces whose
        // IMPLICIT flag is not "N".
        if ("N".equalsIgnoreCase(StringUtil.trimToNull(row.get("IMPLICIT").toString()))) {
            return;
        }
        if (row.get("LOGGED").toString().equalsIgnoreCase("Y")) {
            storageOptions.append(" LOGGED ");
        } else {
            storageOptions.append(" NOT LOGGED ");
        }
    }

    private void appendCompress(Map<String, ?> row, StringBuilder storageOptions) {
        if ("N".equalsIgnoreCase(StringUtil.trimToNull(row.get("IMPLICIT").toString()))) {
            return;
        }
        if (row.get("COMPRESS").toString().equalsIgnoreCase("Y")) {
            storageOptions.append(" COMPRESS YES ");
        } else {
            storageOptions.append(" COMPRESS NO ");
        }
    }

    private void appendAppending(Map<String, ?> row, StringBuilder storageOptions) {
        if (row.get("APPEND").toString().equalsIgnoreCase("Y")) {
            storageOptions.append(" APPEND YES ");
        } else {
            storageOptions.append(" APPEND NO ");
        }
    }

    private void appendDSSIZE(Map<String, ?> row, StringBuilder storageOptions) {
        if (!row.get("DSSIZE").toString().isEmpty() &&
                !"0".equalsIgnoreCase(StringUtil.trimToNull(row.get("PARTKEYCOLNUM").toString()))) {
            storageOptions.append(" DSSIZE ").append(row.get("DSSIZE")).append(" G ");
        }
    }

    private void appendBufferPool(Map<String, ?> row, StringBuilder storageOptions) {
        if ("N".equalsIgnoreCase(StringUtil.trimToNull(row.get("IMPLICIT").toString()))) {
            return;
        }
        if (!row.get("BUFFERPOOL").toString().isEmpty()) {
            storageOptions.append(" BUFFERPOOL ").append(row.get("BUFFERPOOL"));
        }
    }

    private void appendMemberCluster(Map<String, ?> row, StringBuilder storageOptions) {
        if ("N".equalsIgnoreCase(StringUtil.trimToNull(row.get("IMPLICIT").toString()))) {
            return;
        }
        if (row.get("MEMBER_CLUSTER").toString().equalsIgnoreCase("Y")) {
            storageOptions.append(" MEMBER CLUSTER ");
        }
    }

    private void appendTrackPageModifications(Map<String, ?> row, StringBuilder storageOptions) {
        if ("N".equalsIgnoreCase(StringUtil.trimToNull(row.get("IMPLICIT").toString()))) {
            return;
        }
        // Only 'N' gives TRACKMOD NO; any other value gives YES.
        if (row.get("TRACKMOD").toString().equalsIgnoreCase("N")) {
            storageOptions.append(" TRACKMOD NO");
        } else {
            storageOptions.append(" TRACKMOD YES");
        }
    }

    private void getPartitionByRange(Database database, StringBuilder storageOptions, DatabaseObject foundObject) throws DatabaseException {
        // The first query lists the partitioning-key columns; the second, further down, lists the
        // partition limits.
        List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database).queryForList(new RawSqlStatement(getQueryPartitionsByRangeBase(foundObject)));

        if (rows.size() > 0) {
            storageOptions.append(" PARTITION BY RANGE ( ");
            int end = rows.size() - 1;
            for (Map<String, ?> partitionColumns : rows) {
                storageOptions.append(partitionColumns.get("COLUMN_NAME"));
                if (end != 0) {
                    storageOptions.append(",");
                }
                end--;
            }
            // The ordering of the first key column is written once, after the whole column list.
            // For example, C1 and C2 with 'A' give " PARTITION BY RANGE ( C1,C2 ASC ) ".
            if (rows.get(0).get("ASC_OR_DESC").toString().equalsIgnoreCase("A")) {
                storageOptions.append(" ASC ) ");
            } else {
                storageOptions.append(" DESC ) ");
            }
        }

        // Runs even when the column query returned nothing, so the partition list can appear
        // without a column list.
        List<Map<String, ?>> rangeRows = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database).queryForList(new RawSqlStatement(getQueryPartitionsByRange(foundObject)));

        if (rangeRows.size() > 0) {
            storageOptions.append("(");
            int end = rangeRows.size() - 1;
            for (Map<String, ?> row : rangeRows) {
                // For example, two partitions give "(PARTITION 1 ENDING AT (k1)  HASH SPACE h K,
                // PARTITION 2 ENDING AT (k2)  HASH SPACE h K)".
                storageOptions.append("PARTITION ").append(row.get("PARTITION_NUMBER")).append(" ENDING AT (").append(row.get("ENDING")).append(") ")
                        .append(" HASH SPACE ").append(row.get("HASH_SPACE")).append(" K");
                if (end != 0) {
                    storageOptions.append(", ");
                }
                end--;
            }
            storageOptions.append(")");
        }

    }

    // doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }


}
