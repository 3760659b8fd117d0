/*
 * Maps each kind of database object that dynamic rules can target to three things: a callback that
 * pulls affected object names out of a statement already parsed by JSqlParser, a callback that
 * pulls them out of a Liquibase change, and the Liquibase structure class used to match database
 * objects by type. The constants share no state, and every field is set once by the constructor.
 * Unrecognised input gives a list with one empty string in every callback except the COLUMN change
 * callback, which gives an empty list. Several branches can also yield an empty list, so callers
 * receive both shapes.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static java.util.stream.Collectors.toList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import liquibase.change.AbstractChange;
import liquibase.change.AddColumnConfig;
import liquibase.change.ColumnConfig;
import liquibase.change.core.AddColumnChange;
import liquibase.change.core.AlterSequenceChange;
import liquibase.change.core.CreateIndexChange;
import liquibase.change.core.CreateSequenceChange;
import liquibase.change.core.CreateTableChange;
import liquibase.change.core.DropIndexChange;
import liquibase.change.core.DropSequenceChange;
import liquibase.change.core.DropTableChange;
import liquibase.change.core.MergeColumnChange;
import liquibase.change.core.RenameColumnChange;
import liquibase.change.core.RenameSequenceChange;
import liquibase.change.core.RenameTableChange;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.alter.Alter;
import net.sf.jsqlparser.statement.alter.AlterExpression;
import net.sf.jsqlparser.statement.alter.AlterOperation;
import net.sf.jsqlparser.statement.alter.RenameTableStatement;
import net.sf.jsqlparser.statement.alter.sequence.AlterSequence;
import net.sf.jsqlparser.statement.create.index.CreateIndex;
import net.sf.jsqlparser.statement.create.schema.CreateSchema;
import net.sf.jsqlparser.statement.create.sequence.CreateSequence;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.create.table.Index;
import net.sf.jsqlparser.statement.drop.Drop;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Sequence;
import liquibase.util.StringUtil;

/**
 * Object types known to dynamic rules, each with callbacks that extract the affected object names
 * from parsed SQL statements and from changes, and the matching database object class.
 */
public enum ObjectTypesEnum {

    /**
     * Table names: CREATE TABLE and a DROP whose type is TABLE give one name, ALTER gives the new
     * names set by its expressions, and RENAME TABLE gives the name held on the value side of each
     * pair.
     */
    TABLE(
            statement -> {
                if (statement instanceof CreateTable) {
                    return singletonList(((CreateTable) statement).getTable().getName());
                } else if (statement instanceof Drop) {
                    // The type comparison ignores case, so both DROP TABLE and drop table match; a
                    // DROP of any other type falls past this block to the empty-string fallback.
                    if (((Drop) statement).getType().equalsIgnoreCase("table")) {
                        return singletonList(((Drop) statement).getName().getName());
                    }
                } else if (statement instanceof Alter) {
                    // Only expressions carrying a non-empty new table name survive the filter, so
                    // an ALTER that renames nothing yields an empty list rather than the
                    // empty-string fallback.
                    return (List<String>) ((Alter) statement).getAlterExpressions().stream()
                            .map(AlterExpression::getNewTableName)
                            .filter(StringUtil::isNotEmpty)
                            .collect(toList());
                } else if (statement instanceof RenameTableStatement) {
                    // Pairs whose value name is empty are dropped before the name is read, so the
                    // result never contains an empty entry from this branch.
                    return (List<String>) ((RenameTableStatement) statement).getTableNames().stream()
                            .filter(tableName -> StringUtil.isNotEmpty(tableName.getValue().getName()))
                            .map(tableName -> tableName.getValue().getName())
                            .collect(toList());
                }

                // Unrecognised statements yield a list holding one empty string, not an empty
                // list.
                return singletonList("");
            },
            change -> {
                // For a rename the new table name is reported, so a rule sees the name the table
                // has after the change.
                if (change instanceof RenameTableChange) {
                    return singletonList(((RenameTableChange) change).getNewTableName());
                } else if (change instanceof CreateTableChange) {
                    return singletonList(((CreateTableChange) change).getTableName());
                } else if (change instanceof DropTableChange) {
                    return singletonList(((DropTableChange) change).getTableName());
                }

                return singletonList("");
            },
            liquibase.structure.core.Table.class
    ),

    /**
     * Column names: for ALTER the loop returns at the first expression that is an ADD, or a RENAME
     * with a non-empty column name, and ignores every later expression; CREATE TABLE gives every
     * defined column name.
     */
    COLUMN(statement -> {
        if (statement instanceof Alter) {
            for (AlterExpression alterExpression : ((Alter) statement).getAlterExpressions()) {
                // Example: an ALTER with a RENAME whose column name is empty, then an ADD of
                // columns a and b, skips the first expression and returns [a, b]; an ALTER with
                // neither kind falls through to the empty-string fallback.
                if (alterExpression.getOperation() == AlterOperation.ADD) {
                    return (List<String>) alterExpression.getColDataTypeList().stream().map(ColumnDefinition::getColumnName).collect(toList());
                } else if (alterExpression.getOperation() == AlterOperation.RENAME) {
                    String columnName = alterExpression.getColumnName();

                    if (StringUtil.isNotEmpty(columnName)) {
                        return singletonList(columnName);
                    }
                }
            }

        } else if (statement instanceof CreateTable) {
            return (List<String>) ((CreateTable) statement).getColumnDefinitions().stream().map(ColumnDefinition::getColumnName).collect(toList());
        }

        return singletonList("");
    }, abstractChange -> {
        // Starts empty and stays empty for unrecognised changes, so unlike the other change
        // callbacks this one returns an empty list instead of one empty string.
        List<String> columnNames = new ArrayList<>();

        if (abstractChange instanceof CreateTableChange) {
            CreateTableChange createTableChange = (CreateTableChange) abstractChange;
            // The list is replaced here rather than filled; the branches are exclusive, so nothing
            // else writes to it afterwards.
            columnNames = createTableChange.getColumns().stream().map(ColumnConfig::getName).collect(toList());
        } else if (abstractChange instanceof RenameColumnChange) {
            RenameColumnChange renameColumnChange = (RenameColumnChange) abstractChange;
            // A rename reports the new column name and a merge reports the final merged column
            // name, in line with the rename handling of tables and sequences.
            columnNames.add(renameColumnChange.getNewColumnName());
        } else if (abstractChange instanceof AddColumnChange) {
            AddColumnChange addColumnChange = (AddColumnChange) abstractChange;
            columnNames.addAll(addColumnChange.getColumns().stream().map(AddColumnConfig::getName).collect(toList()));
        } else if (abstractChange instanceof MergeColumnChange) {
            MergeColumnChange mergeColumnChange = (MergeColumnChange) abstractChange;
            columnNames.add(mergeColumnChange.getFinalColumnName());
        }

        return columnNames;
    }, Column.class),

    /**
     * Sequence names come from CREATE SEQUENCE, ALTER SEQUENCE and a DROP whose type is SEQUENCE
     * (case ignored); on the change side a rename reports the new sequence name.
     */
    SEQUENCE(statement -> {
        if (statement instanceof CreateSequence) {
            return singletonList(((CreateSequence) statement).getSequence().getName());
        } else if (statement instanceof AlterSequence) {
            return singletonList(((AlterSequence) statement).getSequence().getName());
        } else if (statement instanceof Drop) {
            if (((Drop) statement).getType().equalsIgnoreCase("sequence")) {
                return singletonList(((Drop) statement).getName().getName());
            }
        }

        return singletonList("");
    }, change -> {
        if (change instanceof CreateSequenceChange) {
            return singletonList(((CreateSequenceChange) change).getSequenceName());
        } else if (change instanceof AlterSequenceChange) {
            return singletonList(((AlterSequenceChange) change).getSequenceName());
        } else if (change instanceof DropSequenceChange) {
            return singletonList(((DropSequenceChange) change).getSequenceName());
        } else if (change instanceof RenameSequenceChange) {
            return singletonList(((RenameSequenceChange) change).getNewSequenceName());
        }

        return singletonList("");
    }, Sequence.class),

    /**
     * Index names: CREATE INDEX gives one name, CREATE TABLE the names of all its inline index
     * definitions, DROP INDEX one name, and ALTER every index its expressions carry.
     */
    INDEX(statement -> {
        if (statement instanceof CreateIndex) {
            return singletonList(((CreateIndex) statement).getIndex().getName());
        } else if (statement instanceof CreateTable) {
            return (List<String>) ((CreateTable) statement).getIndexes().stream().map(Index::getName).collect(toList());
        } else if (statement instanceof Drop) {
            if (((Drop) statement).getType().equalsIgnoreCase("index")) {
                // Unlike the TABLE and SEQUENCE DROP branches, this takes toString() of the name
                // object instead of getName().
                return singletonList(((Drop) statement).getName().toString());
            }
        } else if (statement instanceof Alter) {
            // Expressions without an index are skipped, so an ALTER that touches no index returns
            // an empty list, not the empty-string fallback.
            List<String> indexNames = new ArrayList<>();

            for (AlterExpression alterExpression : ((Alter) statement).getAlterExpressions()) {
                if (alterExpression.getIndex() != null) {
                    indexNames.add(alterExpression.getIndex().getName());
                }
            }
            return indexNames;
        }

        return singletonList("");
    }, change -> {
        if (change instanceof CreateIndexChange) {
            return singletonList(((CreateIndexChange) change).getIndexName());
        } else if (change instanceof DropIndexChange) {
            return singletonList(((DropIndexChange) change).getIndexName());
        }

        return singletonList("");
    }, liquibase.structure.core.Index.class),

    /**
     * Schema names come only from CREATE SCHEMA and a DROP of type SCHEMA; the change callback
     * ignores its input and always returns one empty string.
     */
    SCHEMA(statement -> {
        if (statement instanceof CreateSchema) {
            return singletonList(((CreateSchema) statement).getSchemaName());
        } else if (statement instanceof Drop) {
            if (((Drop) statement).getType().equalsIgnoreCase("schema")) {
                return singletonList(((Drop) statement).getName().toString());
            }
        }

        return singletonList("");
    }, change -> singletonList(""), Schema.class);

    /**
     * Applied to a statement already parsed by JSqlParser, whereas the callback below takes a
     * Liquibase change.
     */
    public final FunctionWithSqlParseException<Statement, List<String>> sqlCallback;
    public final Function<AbstractChange, List<String>> abstractChangeCallback;

    /**
     * Structure class that getNamesFromDatabaseObject tests objects against.
     */
    public final Class<? extends DatabaseObject> objectClass;

    ObjectTypesEnum(FunctionWithSqlParseException<Statement, List<String>> sqlCallback, Function<AbstractChange, List<String>> abstractChangeCallback, Class<? extends DatabaseObject> objectClass) {
        this.sqlCallback = sqlCallback;
        this.abstractChangeCallback = abstractChangeCallback;
        this.objectClass = objectClass;
    }

    /**
     * Returns the object's name when its class is objectClass or a subclass of it, otherwise an
     * empty list; databaseObject must be non-null because getClass() is called on it. Example: a
     * Column passed to COLUMN gives [its name], and passed to TABLE gives [].
     */
    public List<String> getNamesFromDatabaseObject(DatabaseObject databaseObject) {
        if (objectClass.isAssignableFrom(databaseObject.getClass())) {
            return singletonList(databaseObject.getName());
        }

        return emptyList();
    }
}
