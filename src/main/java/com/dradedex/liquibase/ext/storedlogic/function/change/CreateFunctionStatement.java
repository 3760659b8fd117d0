/*
 * Carries the values for creating a function from the change to its SQL generator. Every field
 * except replaceIfExists is final and set in the constructor.
 */
package com.dradedex.liquibase.ext.storedlogic.function.change;

import liquibase.statement.AbstractSqlStatement;

public class CreateFunctionStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String functionName;
    private final String functionBody;
    private final String endDelimiter;
    /**
     * A Boolean rather than a boolean, so null stays distinct from false. It remains null until
     * setReplaceIfExists is called after construction.
     */
    private Boolean replaceIfExists;

    public CreateFunctionStatement(String catalogName, String schemaName, String functionName, String functionBody, String endDelimiter) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.functionName = functionName;
        this.functionBody = functionBody;
        this.endDelimiter = endDelimiter;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getFunctionBody() {
        return functionBody;
    }

    public String getEndDelimiter() {
        return endDelimiter;
    }

    /**
     * Can return null, so callers have to treat null as unset rather than unboxing it directly.
     */
    public Boolean getReplaceIfExists() {
        return replaceIfExists;
    }

    public void setReplaceIfExists(Boolean replaceIfExists) {
        this.replaceIfExists = replaceIfExists;
    }
}
