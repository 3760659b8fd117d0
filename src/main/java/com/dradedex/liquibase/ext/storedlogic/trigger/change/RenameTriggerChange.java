/*
 * Liquibase fills this change from a changelog through its setters, then calls generateStatements.
 * That call packs the current property values into one RenameTriggerStatement, which
 * RenameTriggerGenerator turns into database-specific SQL. No field is checked here; the required
 * names are enforced by the generator's validate method.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

/**
 * Liquibase picks the registered change with the highest priority for a given name, so 101 wins
 * over any lower-priority "renameTrigger" change.
 */
@DatabaseChange(name = "renameTrigger", description = "Renames a trigger", priority = 101, appliesTo = "trigger")
public class RenameTriggerChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String tableName;
    private String oldTriggerName;
    private String newTriggerName;

    @DatabaseChangeProperty(mustEqualExisting = "trigger.catalog")
    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    @DatabaseChangeProperty(mustEqualExisting = "trigger.schema")
    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    /**
     * Only PostgreSQL needs this value, because its triggers are named per table. The generator
     * makes it a required field there and never reads it on Oracle or SQL Server.
     */
    @DatabaseChangeProperty(description = "Table the trigger fires on (PostgreSQL)")
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @DatabaseChangeProperty(mustEqualExisting = "trigger", description = "Name of the trigger to rename")
    public String getOldTriggerName() {
        return oldTriggerName;
    }

    public void setOldTriggerName(String oldTriggerName) {
        this.oldTriggerName = oldTriggerName;
    }

    @DatabaseChangeProperty(description = "New name of the trigger")
    public String getNewTriggerName() {
        return newTriggerName;
    }

    public void setNewTriggerName(String newTriggerName) {
        this.newTriggerName = newTriggerName;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // The argument order (catalog, schema, table, old name, new name) must match the
        // RenameTriggerStatement constructor, not the order of the fields here. The catalog is
        // passed along, but the generator never uses it.
        return new SqlStatement[]{new RenameTriggerStatement(getCatalogName(), getSchemaName(), getTableName(), getOldTriggerName(), getNewTriggerName())};
    }

    @Override
    public String getConfirmationMessage() {
        // The message is built from the current property values, so a missing name shows up as
        // "null".
        return "Trigger " + getOldTriggerName() + " renamed to " + getNewTriggerName();
    }

    @Override
    public String getSerializedObjectNamespace() {
        // This namespace places the change's XML element in the extension's namespace rather than
        // the core Liquibase one.
        return "http://www.dradedex.net/xml/ns/storedlogic";
    }
}
