/*
 * Immutable holder for the names that identify one trigger to enable, plus a scope value. The
 * constructor sets every field once and the getters read them back, with no checks, so any of them
 * may be null.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import liquibase.statement.AbstractSqlStatement;

public class EnableTriggerStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String triggerName;
    private final String tableName;
    private final String scope;

    /**
     * Each argument is stored exactly as given. A null or empty name is not rejected here, so
     * whatever reads this statement has to deal with it.
     */
    public EnableTriggerStatement(String catalogName, String schemaName, String triggerName, String tableName, String scope) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.triggerName = triggerName;
        this.tableName = tableName;
        this.scope = scope;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTriggerName() {
        return triggerName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getScope() {
        return scope;
    }
}
