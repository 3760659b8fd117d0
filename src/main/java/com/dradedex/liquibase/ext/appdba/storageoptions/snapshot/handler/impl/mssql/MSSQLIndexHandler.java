/*
 * Builds the SQL Server storage clause for an index or primary key by running three catalog
 * queries in a fixed order. The first finds the partition scheme and its partitioning columns and
 * appends " ON scheme (col, ...)" to the builder. The second finds the index's filegroup and
 * appends " ON filegroup". The third reads each partition's compression, groups partitions by
 * compression type and stores the result as the object's "dataCompression" attribute instead of
 * appending it. Every query matches the index by name and by the object_id of the schema-qualified
 * table name.
 */
package com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.mssql;

import com.dradedex.liquibase.ext.appdba.partition.FileGroup;
import com.dradedex.liquibase.ext.appdba.partition.PartitionScheme;
import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.AbstractStorageOptionsHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.Scope;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.util.StringUtil;

public class MSSQLIndexHandler extends AbstractStorageOptionsHandler {

    @Override
    public boolean supports(Database database, DatabaseObject foundObject) {
        // Only SQL Server objects that are indexes or primary keys are handled here.
        return (database instanceof MSSQLDatabase) && (foundObject instanceof Index || foundObject instanceof PrimaryKey);
    }

    @Override
    public void handle(StringBuilder storageOptions, DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        final Database database = snapshot.getDatabase();
        String tableName;
        // Both primary key and index expose their table, whose name is needed to resolve object_id
        // and tell apart same-named indexes on other tables.
        if (foundObject instanceof PrimaryKey) {
            tableName = ((PrimaryKey) foundObject).getTable().getName();
        } else {
            tableName = ((Index) foundObject).getTable().getName();
        }
        // Index columns with partition_ordinal > 0 are the partitioning columns, so each distinct
        // row pairs the scheme with one such column. For a primary key, "i.type <= 1" keeps only
        // heap or clustered index rows. Names go through escapeStringForDatabase before being
        // placed inside the quoted literals.
        String sql = "select distinct ps.name AS partition_scheme_name, c.name AS column_name from sys.dm_db_partition_stats pstats " +
                "JOIN sys.destination_data_spaces AS dds ON pstats.partition_number = dds.destination_id " +
                "JOIN sys.data_spaces AS ds ON dds.data_space_id = ds.data_space_id " +
                "JOIN sys.partition_schemes AS ps ON dds.partition_scheme_id = ps.data_space_id " +
                "INNER JOIN sys.indexes AS i ON pstats.object_id = i.object_id AND pstats.index_id = i.index_id AND dds.partition_scheme_id = i.data_space_id " +
                (foundObject instanceof PrimaryKey ? "AND i.type <= 1 " : "") +
                "INNER JOIN sys.index_columns AS ic ON i.index_id = ic.index_id AND i.object_id = ic.object_id AND ic.partition_ordinal > 0 " +
                "JOIN sys.columns AS c ON pstats.object_id = c.object_id AND ic.column_id = c.column_id " +
                "where i.name='" + database.escapeStringForDatabase(foundObject.getName()) + "' AND i.object_id=object_id('" + database.escapeStringForDatabase(database.escapeTableName(null, foundObject.getSchema() == null ? null : foundObject.getSchema().getName(), tableName)) + "')";
        // Result rows are read below with upper-case keys (PARTITION_SCHEME_NAME, COLUMN_NAME).
        List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database).queryForList(new RawSqlStatement(sql));
        if (rows.size() > 0) {
            // The scheme name comes from the first row. For example, rows (PS1, OrderDate) and
            // (PS1, Region) produce " ON <escaped PS1> (OrderDate, Region)".
            storageOptions.append(" ON ").append(database.escapeObjectName((String) rows.get(0).get("PARTITION_SCHEME_NAME"), PartitionScheme.class)).append(" (");
            storageOptions.append(StringUtil.join(rows, ", ", new StringUtil.StringUtilFormatter<Map>() {

                @Override
                public String toString(Map row) {
                    // Column names are joined with ", " as returned, without escaping.
                    return (String) row.get("COLUMN_NAME");
                }
            }));
            storageOptions.append(")");
        }
        // Matches the filegroup whose data_space_id equals the index's data space. A partitioned
        // index's data space is a partition scheme rather than a filegroup.
        sql = "select fg.name from sys.filegroups fg join sys.indexes i on i.data_space_id=fg.data_space_id where i.name='" + database.escapeStringForDatabase(foundObject.getName()) + "' and i.object_id=object_id('" + database.escapeStringForDatabase(database.escapeTableName(null, foundObject.getSchema() == null ? null : foundObject.getSchema().getName(), tableName)) + "')";
        List<String> fileGroup = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database).queryForList(new RawSqlStatement(sql), String.class);
        if (fileGroup.size() > 0) {
            // Only the first filegroup name is used.
            String objectName = fileGroup.get(0);
            storageOptions.append(" ON ").append(database.escapeObjectName(objectName, FileGroup.class));
        }
        // The condition p.index_id > 1 keeps only rows of nonclustered indexes, because index_id 0
        // is a heap and 1 is the clustered index.
        sql = "SELECT p.partition_number AS partition, p.data_compression_desc AS compression FROM sys.partitions AS p INNER JOIN sys.indexes AS i ON i.object_id = p.object_id AND i.index_id = p.index_id WHERE p.index_id > 1 AND i.name='" + database.escapeStringForDatabase(foundObject.getName()) + "' and i.object_id=object_id('" + database.escapeStringForDatabase(database.escapeTableName(null, foundObject.getSchema() == null ? null : foundObject.getSchema().getName(), tableName)) + "')";
        // Maps each compression description to the partition numbers that use it.
        Map<String, List<Integer>> dataCompression = new HashMap<>();
        rows = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database).queryForList(new RawSqlStatement(sql));
        for (Map<String, ?> row : rows) {
            // The cast assumes the driver returns partition_number as an Integer.
            Integer partition = (Integer) row.get("PARTITION");
            String compression = (String) row.get("COMPRESSION");
            List<Integer> partitions = dataCompression.get(compression);
            if (partitions == null) {
                partitions = new ArrayList<>();
                dataCompression.put(compression, partitions);
            }
            partitions.add(partition);
        }
        // The attribute is set unless all partitions report NONE or there are no rows. For
        // example, {PAGE:[1,2]} gives "DATA_COMPRESSION=PAGE", and {NONE:[1], ROW:[2,3]} gives
        // "DATA_COMPRESSION=NONE ON PARTITIONS (1), DATA_COMPRESSION=ROW ON PARTITIONS (2, 3)".
        // The group order follows HashMap iteration.
        if (dataCompression.size() > 1 || (dataCompression.size() == 1 && !dataCompression.entrySet().iterator().next().getKey().equals("NONE"))) {
            String compressionText = StringUtil.join(dataCompression.entrySet(), ", ", new StringUtil.StringUtilFormatter<Map.Entry<String, List<Integer>>>() {

                @Override
                public String toString(Map.Entry<String, List<Integer>> entry) {
                    // With several groups each lists its partitions, e.g. DATA_COMPRESSION=PAGE ON
                    // PARTITIONS (1, 2). A sole group omits the list.
                    if (dataCompression.size() > 1) {
                        return "DATA_COMPRESSION=" + entry.getKey() + " ON PARTITIONS (" + StringUtil.join(entry.getValue(), ", ", new StringUtil.ToStringFormatter()) + ")";
                    } else {
                        return "DATA_COMPRESSION=" + entry.getKey();
                    }
                }
            });
            // Compression goes onto the object as an attribute, so the storageOptions builder is
            // not changed by this step.
            foundObject.setAttribute("dataCompression", compressionText);
        }
    }
}
