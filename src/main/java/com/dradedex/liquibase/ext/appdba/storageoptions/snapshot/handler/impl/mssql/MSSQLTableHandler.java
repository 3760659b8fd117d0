/*
 * Reads where a SQL Server table's data lives and appends it as clauses to the shared
 * storageOptions builder. The handle method runs two catalog queries in a fixed order. The first
 * finds the partition scheme and its partitioning columns for the table's heap or clustered index.
 * The second finds the filegroup that holds its large-value data. Each query appends only when it
 * returns rows, so the builder may get nothing, an ON clause, a TEXTIMAGE_ON clause, or both, in
 * that order. The table is identified through object_id on its escaped, schema-qualified name.
 */
package com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.mssql;

import com.dradedex.liquibase.ext.appdba.partition.FileGroup;
import com.dradedex.liquibase.ext.appdba.partition.PartitionScheme;
import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.AbstractStorageOptionsHandler;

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
import liquibase.structure.core.Table;
import liquibase.util.StringUtil;

/**
 * Builds SQL Server storage clauses for a table: the partition scheme with its columns, then the
 * TEXTIMAGE_ON filegroup.
 */
public class MSSQLTableHandler extends AbstractStorageOptionsHandler {

    @Override
    public boolean supports(Database database, DatabaseObject foundObject) {
        // Only Table objects qualify here, while Index and PrimaryKey objects match
        // MSSQLIndexHandler instead.
        return (database instanceof MSSQLDatabase) && foundObject instanceof Table;
    }

    @Override
    public void handle(StringBuilder storageOptions, DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        // This database is used both to escape names and strings in the SQL and to select the jdbc
        // executor.
        final Database database = snapshot.getDatabase();
        // Only heap or clustered index rows carry the table's own data. Partitioning of
        // nonclustered indexes is read by MSSQLIndexHandler.
        String sql = "select distinct ps.name AS partition_scheme_name, c.name AS column_name from sys.dm_db_partition_stats pstats " +
            "JOIN sys.destination_data_spaces AS dds ON pstats.partition_number = dds.destination_id " +
            "JOIN sys.data_spaces AS ds ON dds.data_space_id = ds.data_space_id " +
            "JOIN sys.partition_schemes AS ps ON dds.partition_scheme_id = ps.data_space_id " +
            "INNER JOIN sys.indexes AS i ON pstats.object_id = i.object_id AND pstats.index_id = i.index_id AND dds.partition_scheme_id = i.data_space_id AND i.type <= 1 /* Heap or Clustered Index */ " +
            "INNER JOIN sys.index_columns AS ic ON i.index_id = ic.index_id AND i.object_id = ic.object_id AND ic.partition_ordinal > 0 " +
            "JOIN sys.columns AS c ON pstats.object_id = c.object_id AND ic.column_id = c.column_id " +
            "where pstats.object_id=object_id('" + database.escapeStringForDatabase(database.escapeTableName(null, foundObject.getSchema() == null ? null : foundObject.getSchema().getName(), foundObject.getName())) + "') ";
        // The row maps are read below with upper-case keys, PARTITION_SCHEME_NAME and COLUMN_NAME,
        // so those lookups rely on the executor returning keys in that case.
        List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database).queryForList(new RawSqlStatement(sql));
        // No rows means the table is not on a partition scheme, so no ON clause is written.
        if (rows.size() > 0) {
            // The scheme name comes from the first row and the columns from all rows, e.g. ON [ps]
            // (created_at).
            storageOptions.append(" ON ").append(database.escapeObjectName((String) rows.get(0).get("PARTITION_SCHEME_NAME"), PartitionScheme.class)).append(" (");
            // Joins each row's column name with ", ", for example (region, created_at) for two
            // partitioning columns.
            storageOptions.append(StringUtil.join(rows, ", ", new StringUtil.StringUtilFormatter<Map>() {

                @Override
                public String toString(Map row) {
                    return (String) row.get("COLUMN_NAME");
                }
            }));
            storageOptions.append(")");
        }
        // lob_data_space_id is the filegroup holding text, image and other large-value data. With
        // no row, no TEXTIMAGE_ON clause is added.
        sql = "select fg.name from sys.filegroups fg join sys.tables t on t.lob_data_space_id=fg.data_space_id where t.object_id=object_id('" + database.escapeStringForDatabase(database.escapeTableName(null, foundObject.getSchema() == null ? null : foundObject.getSchema().getName(), foundObject.getName())) + "')";
        // Each row has one column, so every result is read straight as a String filegroup name.
        List<String> textImageOn = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database).queryForList(new RawSqlStatement(sql), String.class);
        if (textImageOn.size() > 0) {
            // Only the first name is used, and it follows any ON clause, for example ON [ps]
            // (created_at) TEXTIMAGE_ON [fg].
            storageOptions.append(" TEXTIMAGE_ON ").append(database.escapeObjectName(textImageOn.get(0), FileGroup.class));
        }
    }

}
