/*
 * Immutable holder for a trigger rename, created by RenameTriggerChange and read by
 * RenameTriggerGenerator. It keeps the old and new trigger names together with the catalog, schema
 * and owning table names.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import liquibase.statement.AbstractSqlStatement;

public class RenameTriggerStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String tableName;
    private final String oldTriggerName;
    private final String newTriggerName;

    /**
     * The constructor puts the table before the two trigger names, so callers must pass arguments
     * in that order. No value is checked; RenameTriggerGenerator.validate is what rejects a
     * missing name.
     */
    public RenameTriggerStatement(String catalogName, String schemaName, String tableName, String oldTriggerName, String newTriggerName) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.oldTriggerName = oldTriggerName;
        this.newTriggerName = newTriggerName;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getOldTriggerName() {
        return oldTriggerName;
    }

    public String getNewTriggerName() {
        return newTriggerName;
    }
}
