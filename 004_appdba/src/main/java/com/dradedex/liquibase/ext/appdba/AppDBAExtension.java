/*
 * Gathers what this AppDBA add-on exposes behind the Extension interface. getClasses returns one
 * list naming its comparators, changes, statements, SQL generators, snapshot generators, diff
 * change generators, database object types and support classes. getName returns a fixed
 * identifier, and getResourceAccessor returns an accessor over the class loader that loaded this
 * class. The three methods share no fields and need no call order, and each call builds its result
 * again. Registering a new class means importing it, unless it sits in this package, and adding
 * its class literal to the list.
 */
package com.dradedex.liquibase.ext.appdba;

import com.dradedex.liquibase.ext.api.Extension;
import com.dradedex.liquibase.ext.appdba.appdba.DropAllAppDBACommand;
import com.dradedex.liquibase.ext.appdba.autogrant.change.AutoPermissionForObjectsChange;
import com.dradedex.liquibase.ext.appdba.autosynonym.change.AutoSynonymForObjectsChange;
import com.dradedex.liquibase.ext.appdba.clpplus.change.ClpplusChange;
import com.dradedex.liquibase.ext.appdba.command.ExecuteShellCommandChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.diff.compare.IndexComparatorAppDBA;
import com.dradedex.liquibase.ext.appdba.diff.compare.PartitionFunctionComparator;
import com.dradedex.liquibase.ext.appdba.diff.compare.PartitionSchemeComparator;
import com.dradedex.liquibase.ext.appdba.diff.compare.PrimaryKeyComparatorAppDBA;
import com.dradedex.liquibase.ext.appdba.diff.compare.SynonymComparator;
import com.dradedex.liquibase.ext.appdba.diff.compare.TableComparatorAppDBA;
import com.dradedex.liquibase.ext.appdba.diff.output.changelog.ChangedIndexChangeGeneratorAppDBA;
import com.dradedex.liquibase.ext.appdba.diff.output.changelog.ChangedTableChangeGeneratorAppDBA;
import com.dradedex.liquibase.ext.appdba.diff.output.changelog.MissingColumnChangeGeneratorAppDBA;
import com.dradedex.liquibase.ext.appdba.diff.output.changelog.MissingIndexChangeGeneratorAppDBA;
import com.dradedex.liquibase.ext.appdba.diff.output.changelog.MissingPrimaryKeyChangeGeneratorAppDBA;
import com.dradedex.liquibase.ext.appdba.diff.output.changelog.MissingTableChangeGeneratorAppDBA;
import com.dradedex.liquibase.ext.appdba.diff.output.changelog.MissingUniqueConstraintChangeGeneratorAppDBA;
import com.dradedex.liquibase.ext.appdba.diff.output.changelog.UnexpectedColumnChangeGeneratorAppDBA;
import com.dradedex.liquibase.ext.appdba.edbplus.change.EdbplusChange;
import com.dradedex.liquibase.ext.appdba.markunused.change.MarkUnsedChange;
import com.dradedex.liquibase.ext.appdba.markunused.change.MarkUnusedGenerator;
import com.dradedex.liquibase.ext.appdba.materializedview.MaterializedView;
import com.dradedex.liquibase.ext.appdba.materializedview.MaterializedViewSnapshotGenerator;
import com.dradedex.liquibase.ext.appdba.materializedview.UnexpectedMaterializedViewChangeGenerator;
import com.dradedex.liquibase.ext.appdba.materializedview.change.DropMaterializedViewChange;
import com.dradedex.liquibase.ext.appdba.materializedview.change.DropMaterializedViewGenerator;
import com.dradedex.liquibase.ext.appdba.materializedview.change.DropMaterializedViewStatement;
import com.dradedex.liquibase.ext.appdba.misc.CreateDatabaseChangeLogTableGeneratorDradedex;
import com.dradedex.liquibase.ext.appdba.misc.StandardChangeLogHistoryServiceDradedex;
import com.dradedex.liquibase.ext.appdba.mssql.util.MsSqlUtil;
import com.dradedex.liquibase.ext.appdba.partition.ChangedPartitionFunctionChangeGenerator;
import com.dradedex.liquibase.ext.appdba.partition.ChangedPartitionSchemeChangeGenerator;
import com.dradedex.liquibase.ext.appdba.partition.DatabaseFile;
import com.dradedex.liquibase.ext.appdba.partition.DatabaseFileSnapshotGenerator;
import com.dradedex.liquibase.ext.appdba.partition.FileGroup;
import com.dradedex.liquibase.ext.appdba.partition.FileGroupSnapshotGenerator;
import com.dradedex.liquibase.ext.appdba.partition.MissingDatabaseFileChangeGenerator;
import com.dradedex.liquibase.ext.appdba.partition.MissingFileGroupChangeGenerator;
import com.dradedex.liquibase.ext.appdba.partition.MissingPartitionFunctionChangeGenerator;
import com.dradedex.liquibase.ext.appdba.partition.MissingPartitionSchemeChangeGenerator;
import com.dradedex.liquibase.ext.appdba.partition.PartitionFunction;
import com.dradedex.liquibase.ext.appdba.partition.PartitionFunctionSnapshotGenerator;
import com.dradedex.liquibase.ext.appdba.partition.PartitionScheme;
import com.dradedex.liquibase.ext.appdba.partition.PartitionSchemeSnapshotGenerator;
import com.dradedex.liquibase.ext.appdba.partition.UnexpectedDatabaseFileChangeGenerator;
import com.dradedex.liquibase.ext.appdba.partition.UnexpectedFileGroupChangeGenerator;
import com.dradedex.liquibase.ext.appdba.partition.UnexpectedPartitionFunctionChangeGenerator;
import com.dradedex.liquibase.ext.appdba.partition.UnexpectedPartitionSchemeChangeGenerator;
import com.dradedex.liquibase.ext.appdba.partition.change.AddDatabaseFileChange;
import com.dradedex.liquibase.ext.appdba.partition.change.AddDatabaseFileGenerator;
import com.dradedex.liquibase.ext.appdba.partition.change.AddDatabaseFileStatement;
import com.dradedex.liquibase.ext.appdba.partition.change.AddFileGroupChange;
import com.dradedex.liquibase.ext.appdba.partition.change.AddFileGroupGenerator;
import com.dradedex.liquibase.ext.appdba.partition.change.AddFileGroupStatement;
import com.dradedex.liquibase.ext.appdba.partition.change.CreatePartitionFunctionChange;
import com.dradedex.liquibase.ext.appdba.partition.change.CreatePartitionFunctionGenerator;
import com.dradedex.liquibase.ext.appdba.partition.change.CreatePartitionFunctionStatement;
import com.dradedex.liquibase.ext.appdba.partition.change.CreatePartitionSchemeChange;
import com.dradedex.liquibase.ext.appdba.partition.change.CreatePartitionSchemeGenerator;
import com.dradedex.liquibase.ext.appdba.partition.change.CreatePartitionSchemeStatement;
import com.dradedex.liquibase.ext.appdba.partition.change.DropPartitionFunctionChange;
import com.dradedex.liquibase.ext.appdba.partition.change.DropPartitionFunctionGenerator;
import com.dradedex.liquibase.ext.appdba.partition.change.DropPartitionFunctionStatement;
import com.dradedex.liquibase.ext.appdba.partition.change.DropPartitionSchemeChange;
import com.dradedex.liquibase.ext.appdba.partition.change.DropPartitionSchemeGenerator;
import com.dradedex.liquibase.ext.appdba.partition.change.DropPartitionSchemeStatement;
import com.dradedex.liquibase.ext.appdba.partition.change.RemoveDatabaseFileChange;
import com.dradedex.liquibase.ext.appdba.partition.change.RemoveDatabaseFileGenerator;
import com.dradedex.liquibase.ext.appdba.partition.change.RemoveDatabaseFileStatement;
import com.dradedex.liquibase.ext.appdba.partition.change.RemoveFileGroupChange;
import com.dradedex.liquibase.ext.appdba.partition.change.RemoveFileGroupGenerator;
import com.dradedex.liquibase.ext.appdba.partition.change.RemoveFileGroupStatement;
import com.dradedex.liquibase.ext.appdba.precondition.CleanupPreconditionAppDBA;
import com.dradedex.liquibase.ext.appdba.psql.change.PsqlChange;
import com.dradedex.liquibase.ext.appdba.rawsql.change.RawSQLChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.sequence.ChangedSequenceChangeGeneratorAppDBA;
import com.dradedex.liquibase.ext.appdba.serializer.XMLChangeLogSerializerAppDBA;
import com.dradedex.liquibase.ext.appdba.sqlcmd.change.SqlcmdChange;
import com.dradedex.liquibase.ext.appdba.sqlfile.change.SQLFileChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.sqlplus.change.SqlplusChange;
import com.dradedex.liquibase.ext.appdba.ssispkg.change.SsisPkgChange;
import com.dradedex.liquibase.ext.appdba.ssisproject.change.SsisProjectChange;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.AddColumnChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.AddColumnConfigAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.AddColumnGeneratorAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.AddColumnStatementAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.AddPrimaryKeyChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.AddPrimaryKeyGeneratorAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.AddPrimaryKeyStatementAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.AddUniqueConstraintChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.AddUniqueConstraintGeneratorAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.ColumnConfigAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.CreateIndexChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.CreateIndexGeneratorAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.CreateIndexGeneratorPostgresAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.CreateIndexStatementAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.CreateTableChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.CreateTableGeneratorAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.CreateTableStatementAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.StorageOptions;
import com.dradedex.liquibase.ext.appdba.storageoptions.change.UnexpectedTableChangeGeneratorAppDBA;
import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.StorageOptionsSnapshotGenerator;
import com.dradedex.liquibase.ext.appdba.synonym.ChangedSynonymChangeGenerator;
import com.dradedex.liquibase.ext.appdba.synonym.MissingSynonymChangeGenerator;
import com.dradedex.liquibase.ext.appdba.synonym.Synonym;
import com.dradedex.liquibase.ext.appdba.synonym.SynonymSnapshotGenerator;
import com.dradedex.liquibase.ext.appdba.synonym.UnexpectedSynonymChangeGenerator;
import com.dradedex.liquibase.ext.appdba.synonym.change.CreateSynonymChange;
import com.dradedex.liquibase.ext.appdba.synonym.change.CreateSynonymGenerator;
import com.dradedex.liquibase.ext.appdba.synonym.change.CreateSynonymStatement;
import com.dradedex.liquibase.ext.appdba.synonym.change.DropSynonymChange;
import com.dradedex.liquibase.ext.appdba.synonym.change.DropSynonymGenerator;
import com.dradedex.liquibase.ext.appdba.synonym.change.DropSynonymStatement;
import com.dradedex.liquibase.ext.appdba.usertype.UnexpectedUserDefinedOperatorChangeGenerator;
import com.dradedex.liquibase.ext.appdba.usertype.UnexpectedUserDefinedTypeChangeGenerator;
import com.dradedex.liquibase.ext.appdba.usertype.UserDefinedOperator;
import com.dradedex.liquibase.ext.appdba.usertype.UserDefinedOperatorSnapshotGenerator;
import com.dradedex.liquibase.ext.appdba.usertype.UserDefinedType;
import com.dradedex.liquibase.ext.appdba.usertype.UserDefinedTypeSnapshotGenerator;
import com.dradedex.liquibase.ext.appdba.usertype.change.DropUserDefinedOperatorChange;
import com.dradedex.liquibase.ext.appdba.usertype.change.DropUserDefinedOperatorGenerator;
import com.dradedex.liquibase.ext.appdba.usertype.change.DropUserDefinedOperatorStatement;
import com.dradedex.liquibase.ext.appdba.usertype.change.DropUserDefinedTypeChange;
import com.dradedex.liquibase.ext.appdba.usertype.change.DropUserDefinedTypeGenerator;
import com.dradedex.liquibase.ext.appdba.usertype.change.DropUserDefinedTypeStatement;
import com.dradedex.liquibase.ext.appdba.view.change.ChangedViewChangeGeneratorAppDBA;
import com.dradedex.liquibase.ext.appdba.view.change.CreateViewChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.view.change.CreateViewGeneratorAppDBA;
import com.dradedex.liquibase.ext.appdba.view.change.CreateViewStatementAppDBA;
import com.dradedex.liquibase.ext.appdba.view.change.DropViewGeneratorAppDBA;
import com.dradedex.liquibase.ext.appdba.view.change.MissingViewChangeGeneratorAppDBA;
import com.dradedex.liquibase.ext.appdba.view.snapshot.ViewSnapshotGeneratorAppDBA;

import java.util.Arrays;
import java.util.List;

import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.ResourceAccessor;

/**
 * Declares no fields and no constructor, so the default constructor is used and every instance
 * returns an equal name, an equal class list and an accessor over the same loader.
 */
public class AppDBAExtension implements Extension {

    /**
     * Returns the class registry as a List built by Arrays.asList, which is fixed-size and backed
     * by a new array on each call. Calling set on it works, but add or remove throws
     * UnsupportedOperationException, so a new class must be written into the literal below rather
     * than appended by a caller. Every entry is a class literal, so none is null, and no instance
     * of any listed class is created here. Nothing filters by database or checks the classes. A
     * class left out is not reported by this extension, while a listed one is reported whatever
     * database is in use.
     */
    @Override
    public List<Class<?>> getClasses() {
        // Entries are grouped by feature. Comparators come first, then the partition, filegroup
        // and database-file set, then the storage-options set for columns, indexes, primary keys
        // and tables. After these come raw SQL, views, sequences, synonyms, user-defined types and
        // operators, materialized views and unique constraints. Next is AppDBANamespaceDetails,
        // which maps both AppDBA namespace URLs to the XML parser and serializer. The list ends
        // with the client-tool and SQL-file changes, auto-synonym and auto-permission, the
        // changelog-table generator and history service, mark-unused, the serializer, drop-all,
        // SSIS, a utility class, a precondition and the shell-command change. This method gives
        // position no meaning.
        return Arrays.asList(
                PartitionFunctionComparator.class,
                PartitionSchemeComparator.class,
                SynonymComparator.class,
                TableComparatorAppDBA.class,
                IndexComparatorAppDBA.class,
                PrimaryKeyComparatorAppDBA.class,
                AddDatabaseFileChange.class,
                AddDatabaseFileGenerator.class,
                AddDatabaseFileStatement.class,
                AddFileGroupChange.class,
                AddFileGroupGenerator.class,
                AddFileGroupStatement.class,
                CreatePartitionFunctionChange.class,
                CreatePartitionFunctionGenerator.class,
                CreatePartitionFunctionStatement.class,
                CreatePartitionSchemeChange.class,
                CreatePartitionSchemeGenerator.class,
                CreatePartitionSchemeStatement.class,
                DropPartitionFunctionChange.class,
                DropPartitionFunctionGenerator.class,
                DropPartitionFunctionStatement.class,
                DropPartitionSchemeChange.class,
                DropPartitionSchemeGenerator.class,
                DropPartitionSchemeStatement.class,
                RemoveDatabaseFileChange.class,
                RemoveDatabaseFileGenerator.class,
                RemoveDatabaseFileStatement.class,
                RemoveFileGroupChange.class,
                RemoveFileGroupGenerator.class,
                RemoveFileGroupStatement.class,
                ChangedPartitionFunctionChangeGenerator.class,
                ChangedPartitionSchemeChangeGenerator.class,
                DatabaseFile.class,
                DatabaseFileSnapshotGenerator.class,
                FileGroup.class,
                FileGroupSnapshotGenerator.class,
                MissingDatabaseFileChangeGenerator.class,
                MissingFileGroupChangeGenerator.class,
                MissingPartitionFunctionChangeGenerator.class,
                MissingPartitionSchemeChangeGenerator.class,
                PartitionFunction.class,
                PartitionFunctionSnapshotGenerator.class,
                PartitionScheme.class,
                PartitionSchemeSnapshotGenerator.class,
                UnexpectedDatabaseFileChangeGenerator.class,
                UnexpectedFileGroupChangeGenerator.class,
                UnexpectedPartitionFunctionChangeGenerator.class,
                UnexpectedPartitionSchemeChangeGenerator.class,
                AddColumnChangeAppDBA.class,
                AddColumnStatementAppDBA.class,
                AddColumnGeneratorAppDBA.class,
                ColumnConfigAppDBA.class,
                AddColumnConfigAppDBA.class,
                CreateIndexChangeAppDBA.class,
                CreateIndexGeneratorAppDBA.class,
                CreateIndexGeneratorPostgresAppDBA.class,
                CreateIndexStatementAppDBA.class,
                AddPrimaryKeyChangeAppDBA.class,
                AddPrimaryKeyGeneratorAppDBA.class,
                AddPrimaryKeyStatementAppDBA.class,
                CreateTableChangeAppDBA.class,
                CreateTableGeneratorAppDBA.class,
                CreateTableStatementAppDBA.class,
                MissingColumnChangeGeneratorAppDBA.class,
                MissingTableChangeGeneratorAppDBA.class,
                MissingIndexChangeGeneratorAppDBA.class,
                MissingPrimaryKeyChangeGeneratorAppDBA.class,
                ChangedIndexChangeGeneratorAppDBA.class,
                ChangedTableChangeGeneratorAppDBA.class,
                StorageOptions.class,
                RawSQLChangeAppDBA.class,
                MissingViewChangeGeneratorAppDBA.class,
                CreateViewChangeAppDBA.class,
                CreateViewStatementAppDBA.class,
                CreateViewGeneratorAppDBA.class,
                ChangedViewChangeGeneratorAppDBA.class,
                DropViewGeneratorAppDBA.class,
                UnexpectedTableChangeGeneratorAppDBA.class,
                StorageOptionsSnapshotGenerator.class,
                ChangedSequenceChangeGeneratorAppDBA.class,
                CreateSynonymChange.class,
                CreateSynonymGenerator.class,
                CreateSynonymStatement.class,
                DropSynonymChange.class,
                DropSynonymGenerator.class,
                DropSynonymStatement.class,
                ChangedSynonymChangeGenerator.class,
                MissingSynonymChangeGenerator.class,
                Synonym.class,
                SynonymSnapshotGenerator.class,
                UnexpectedSynonymChangeGenerator.class,
                UserDefinedType.class,
                DropUserDefinedTypeChange.class,
                DropUserDefinedTypeGenerator.class,
                DropUserDefinedTypeStatement.class,
                UserDefinedTypeSnapshotGenerator.class,
                UnexpectedUserDefinedTypeChangeGenerator.class,
                UserDefinedOperator.class,
                DropUserDefinedOperatorChange.class,
                DropUserDefinedOperatorGenerator.class,
                DropUserDefinedOperatorStatement.class,
                UserDefinedOperatorSnapshotGenerator.class,
                UnexpectedUserDefinedOperatorChangeGenerator.class,
                ViewSnapshotGeneratorAppDBA.class,
                MaterializedView.class,
                DropMaterializedViewChange.class,
                DropMaterializedViewGenerator.class,
                DropMaterializedViewStatement.class,
                MaterializedViewSnapshotGenerator.class,
                UnexpectedMaterializedViewChangeGenerator.class,
                AddUniqueConstraintChangeAppDBA.class,
                AddUniqueConstraintGeneratorAppDBA.class,
                MissingUniqueConstraintChangeGeneratorAppDBA.class,
                AppDBANamespaceDetails.class,
                SqlplusChange.class,
                SqlcmdChange.class,
                EdbplusChange.class,
                PsqlChange.class,
                ClpplusChange.class,
                SQLFileChangeAppDBA.class,
                AutoSynonymForObjectsChange.class,
                AutoPermissionForObjectsChange.class,
                CreateDatabaseChangeLogTableGeneratorDradedex.class,
                StandardChangeLogHistoryServiceDradedex.class,
                MarkUnsedChange.class,
                MarkUnusedGenerator.class,
                UnexpectedColumnChangeGeneratorAppDBA.class,
                XMLChangeLogSerializerAppDBA.class,
                DropAllAppDBACommand.class,
                SsisPkgChange.class,
                SsisProjectChange.class,
                MsSqlUtil.class,
                CleanupPreconditionAppDBA.class,
                ExecuteShellCommandChangeAppDBA.class
        );
    }

    /**
     * Returns the identifier of this extension as a constant literal, so every instance and every
     * call yields the same value, and editing the literal changes the name that every caller
     * receives.
     */
    @Override
    public String getName(){
        // A string literal is interned, so repeated calls return the same String object, not just
        // an equal one.
        return "liquibase-appdba";
    }

    /**
     * Creates a new ClassLoaderResourceAccessor on every call, bound to the loader that loaded
     * AppDBAExtension rather than to the thread's context loader. Resources packaged beside this
     * class, such as the classpath path com/dradedex/liquibase/ext/appdba/appdba-1.0.xsd returned
     * by AppDBANamespaceDetails.getLocalPath, are of the form this accessor looks up.
     */
    @Override
    public ResourceAccessor getResourceAccessor() {
        // Naming AppDBAExtension.class instead of calling getClass() keeps the loader fixed even
        // when a subclass loaded by another loader calls this method.
        return new ClassLoaderResourceAccessor(AppDBAExtension.class.getClassLoader());
    }
}
