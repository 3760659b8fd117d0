/*
 * Holds the four values of a dropFunction change for SQL generation. They are fixed at
 * construction, and since nothing here checks them, any of them may be null.
 */
package com.dradedex.liquibase.ext.storedlogic.function.change;

import liquibase.statement.AbstractSqlStatement;

public class DropFunctionStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String functionName;
    private final String arguments;

    public DropFunctionStatement(String catalogName, String schemaName, String functionName, String arguments) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.functionName = functionName;
        this.arguments = arguments;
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

    public String getArguments() {
        return arguments;
    }
}
