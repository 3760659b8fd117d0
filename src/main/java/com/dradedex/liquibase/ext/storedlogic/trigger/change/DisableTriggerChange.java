/*
 * Describes a disableTrigger change and turns it into one DisableTriggerStatement, passing its
 * catalog, schema, trigger name, table name and scope unchanged. Catalog, schema and name are tied
 * to a snapshotted trigger's attributes through mustEqualExisting. The table name is declared
 * required on PostgreSQL and EDB, while scope is required on no database.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "disableTrigger", description = "Disables a trigger", priority = 101, appliesTo = "trigger")
public class DisableTriggerChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String triggerName;
    private String tableName;
    private String scope;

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

    @DatabaseChangeProperty(mustEqualExisting = "trigger", description = "Name of the trigger")
    public String getTriggerName() {
        return triggerName;
    }

    public void setTriggerName(String triggerName) {
        this.triggerName = triggerName;
    }

    @DatabaseChangeProperty(requiredForDatabase = {"postgresql", "edb"}, description = "Table the trigger fires on")
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Free text passed on as is; nothing here checks it against TABLE or CATALOG.
     */
    @DatabaseChangeProperty(requiredForDatabase = "none", description = "SQL Server: TABLE or CATALOG")
    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // One statement per run, built from the getters at this moment. The arguments follow the
        // constructor's order: catalog, schema, trigger, table, scope.
        return new SqlStatement[]{new DisableTriggerStatement(getCatalogName(), getSchemaName(), getTriggerName(), getTableName(), getScope())};
    }

    @Override
    public String getConfirmationMessage() {
        // Only the trigger's name appears in the message; table and scope are left out.
        return "Trigger " + getTriggerName() + " disabled";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.dradedex.net/xml/ns/storedlogic";
    }
}
