/*
 * Models a trigger as a StoredDatabaseLogic whose details live in the inherited attribute map
 * under fixed keys. Each key is read by a getter and written by a setter that returns the trigger
 * for chaining. The trigger's container is its schema, or its catalog when no schema is set, so a
 * database-level trigger still has a parent.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger;

import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;

/**
 * A trigger. It belongs to a schema, or on SQL Server and PostgreSQL to a catalog (database-level
 * triggers), and names the table it fires on.
 */
public class Trigger extends StoredDatabaseLogic<Trigger> {

    @Override
    public DatabaseObject[] getContainingObjects() {
        // Falls back to the catalog only when the schema is absent and a catalog is set; with
        // neither set, the base class decides.
        if (getSchema() == null && getCatalog() != null) {
            return new DatabaseObject[]{getCatalog()};
        }
        return super.getContainingObjects();
    }

    public Catalog getCatalog() {
        // Stored under the catalog attribute, which getContainingObjects consults when no schema
        // is set.
        return getAttribute("catalog", Catalog.class);
    }

    public Trigger setCatalog(Catalog catalog) {
        setAttribute("catalog", catalog);
        return this;
    }

    public boolean isDisabled() {
        // Defaults to false when the attribute was never set, so a trigger with no flag reads as
        // enabled.
        return getAttribute("disabled", false);
    }

    public Trigger setDisabled(boolean disabled) {
        setAttribute("disabled", disabled);
        return this;
    }

    public String getActionType() {
        return getAttribute("actionType", String.class);
    }

    public Trigger setActionType(String actionType) {
        setAttribute("actionType", actionType);
        return this;
    }

    public String getWhenClause() {
        return getAttribute("whenClause", String.class);
    }

    public Trigger setWhenClause(String whenClause) {
        setAttribute("whenClause", whenClause);
        return this;
    }

    public String getReferencingNames() {
        return getAttribute("referencingNames", String.class);
    }

    public Trigger setReferencingNames(String referencingNames) {
        setAttribute("referencingNames", referencingNames);
        return this;
    }

    public String getColumnName() {
        return getAttribute("columnName", String.class);
    }

    public Trigger setColumnName(String columnName) {
        setAttribute("columnName", columnName);
        return this;
    }

    /**
     * Holds only the table's bare name; the table's schema is kept separately under tableSchema.
     */
    public String getTableName() {
        return getAttribute("tableName", String.class);
    }

    public Trigger setTableName(String tableName) {
        setAttribute("tableName", tableName);
        return this;
    }

    public String getBaseObjectType() {
        return getAttribute("baseObjectType", String.class);
    }

    public Trigger setBaseObjectType(String baseObjectType) {
        setAttribute("baseObjectType", baseObjectType);
        return this;
    }

    /**
     * Schema of the table the trigger fires on, stored apart from the trigger's own schema.
     */
    public Schema getTableSchema() {
        return getAttribute("tableSchema", Schema.class);
    }

    public Trigger setTableSchema(Schema tableSchema) {
        setAttribute("tableSchema", tableSchema);
        return this;
    }

    public String getTriggeringEvent() {
        return getAttribute("triggeringEvent", String.class);
    }

    public Trigger setTriggeringEvent(String triggeringEvent) {
        setAttribute("triggeringEvent", triggeringEvent);
        return this;
    }

    public String getTriggerType() {
        return getAttribute("triggerType", String.class);
    }

    public Trigger setTriggerType(String triggerType) {
        setAttribute("triggerType", triggerType);
        return this;
    }
}
