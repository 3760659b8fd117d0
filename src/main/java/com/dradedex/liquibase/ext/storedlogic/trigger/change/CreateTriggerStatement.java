/*
 * Carries what is needed to create a trigger. Catalog, schema, name, body and end delimiter are
 * fixed at construction; the disabled flag, scope, table name and replace-if-exists are set
 * afterwards through setters. The optional flags use wrapper types, so null stays distinct from
 * false for whoever builds the SQL.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import liquibase.statement.AbstractSqlStatement;

public class CreateTriggerStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String triggerName;
    private final String triggerBody;
    private final String endDelimiter;
    /**
     * Null means not given. This field and the three after it stay null until their setters are
     * called.
     */
    private Boolean disabled;
    private String scope;
    private String tableName;
    private Boolean replaceIfExists;

    public CreateTriggerStatement(String catalogName, String schemaName, String triggerName, String triggerBody, String endDelimiter) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.triggerName = triggerName;
        this.triggerBody = triggerBody;
        this.endDelimiter = endDelimiter;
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

    public String getTriggerBody() {
        return triggerBody;
    }

    public String getEndDelimiter() {
        return endDelimiter;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Boolean getReplaceIfExists() {
        return replaceIfExists;
    }

    public void setReplaceIfExists(Boolean replaceIfExists) {
        this.replaceIfExists = replaceIfExists;
    }
}
