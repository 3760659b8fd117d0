/*
 * Checks at run time whether one named database object exists. It builds an empty example object
 * of the requested type and asks Liquibase's snapshot machinery whether the database has it.
 * validate requires a name and a type and makes sure the type string parses to exactly one object
 * class; check relies on that, then fills in the schema, an optional parent table and corrected
 * names before the lookup. A missing object raises a failure, while any exception during building
 * or lookup raises an error instead.
 */
package com.dradedex.liquibase.ext.storedlogic.precondition;

import java.util.Set;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.database.Database;
import liquibase.exception.PreconditionErrorException;
import liquibase.exception.PreconditionFailedException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.exception.Warnings;
import liquibase.precondition.AbstractPrecondition;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.DatabaseObjectFactory;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * Passes when the database holds an object of the given type (a type name as in --diff-types,
 * e.g. table, view, function, trigger, checkConstraint) and name, in the given schema and, for
 * objects of a table such as check constraints, on the given table. The object is looked up with
 * the snapshot generators, so licence-gated types are found only with a licence.
 */
public class ObjectExistsPrecondition extends AbstractPrecondition {

    private String catalogName;
    private String schemaName;
    private String tableName;
    private String objectName;
    private String objectType;

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    @Override
    public String getName() {
        return "objectExists";
    }

    @Override
    public Warnings warn(Database database) {
        return new Warnings();
    }

    @Override
    public ValidationErrors validate(Database database) {
        ValidationErrors validationErrors = new ValidationErrors();
        // Both fields are required. A null type also skips the parse below, so a missing type
        // yields only one error.
        validationErrors.checkRequiredField("objectName", objectName);
        validationErrors.checkRequiredField("objectType", objectType);
        try {
            // Exactly one parsed type is accepted; zero or several add an error. A type name that
            // cannot be parsed is reported with the exception's message.
            if (objectType != null && DatabaseObjectFactory.getInstance().parseTypes(objectType).size() != 1) {
                validationErrors.addError("objectType names more than one type: " + objectType);
            }
        } catch (UnexpectedLiquibaseException e) {
            validationErrors.addError(e.getMessage());
        }
        return validationErrors;
    }

    @Override
    public void check(Database database, DatabaseChangeLog changeLog, ChangeSet changeSet, ChangeExecListener changeExecListener)
            throws PreconditionFailedException, PreconditionErrorException {
        boolean exists;
        try {
            Set<Class<? extends DatabaseObject>> types = DatabaseObjectFactory.getInstance().parseTypes(objectType);
            // Takes the first type. If parseTypes returned an empty set, next() throws
            // NoSuchElementException, which the catch below turns into a precondition error.
            Class<? extends DatabaseObject> type = types.iterator().next();
            // Catalog and schema names pass through correctObjectName so that they match the case
            // the database stores before the lookup runs.
            Schema schema = new Schema(database.correctObjectName(catalogName, liquibase.structure.core.Catalog.class),
                    database.correctObjectName(schemaName, Schema.class));
            // The type needs a public no-argument constructor. Without one the reflective call
            // throws, and the check ends as an error, not a failure.
            DatabaseObject example = type.getConstructor().newInstance();
            example.setName(database.correctObjectName(objectName, type));
            example.setAttribute("schema", schema);
            if (tableName != null) {
                // Columns link to their parent through the relation attribute; other table-owned
                // objects use table. For example, objectType checkConstraint with tableName orders
                // sets table to a Table named orders in the same catalog and schema.
                example.setAttribute(example instanceof Column ? "relation" : "table", new Table(schema.getCatalogName(), schema.getName(), database.correctObjectName(tableName, Table.class)));
            }
            // A type that is not snapshotted by default counts as absent without any query, so the
            // check fails for it.
            exists = example.snapshotByDefault() && SnapshotGeneratorFactory.getInstance().has(example, database);
        } catch (Exception e) {
            throw new PreconditionErrorException(e, changeLog, this);
        }
        if (!exists) {
            throw new PreconditionFailedException(objectType + " " + objectName + " does not exist", changeLog, this);
        }
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.dradedex.net/xml/ns/storedlogic";
    }
}
