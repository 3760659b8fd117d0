/*
 * Describes a dropFunction change in a changelog and turns it into a single DropFunctionStatement
 * that carries its catalog, schema, function name and argument list as given. The
 * mustEqualExisting keys tie catalog, schema and name to the attributes of a snapshotted function.
 * The argument list has no such tie; it is there to pick one overload on PostgreSQL, where a name
 * can repeat.
 */
package com.dradedex.liquibase.ext.storedlogic.function.change;

import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

/**
 * Drops a function; on PostgreSQL the arguments pick one overload.
 */
@DatabaseChange(name = "dropFunction", description = "Drops an existing function", priority = 101, appliesTo = "function")
public class DropFunctionChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String functionName;
    /**
     * Free text such as 'integer, text'. Nothing here parses or checks it, and a null value is
     * passed on as null.
     */
    private String arguments;

    @DatabaseChangeProperty(mustEqualExisting = "function.catalog", description = "Name of the database catalog")
    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    @DatabaseChangeProperty(mustEqualExisting = "function.schema", description = "Name of the database schema")
    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    @DatabaseChangeProperty(mustEqualExisting = "function", description = "Name of the function to drop")
    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    @DatabaseChangeProperty(description = "Argument types of the function (PostgreSQL), e.g. 'integer, text'")
    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // Each run yields exactly one statement. The getters are read at this point, so setters
        // called afterwards do not reach statements already generated.
        return new SqlStatement[]{new DropFunctionStatement(getCatalogName(), getSchemaName(), getFunctionName(), getArguments())};
    }

    @Override
    public String getConfirmationMessage() {
        // Only the function's name appears in the message; a null name prints as "null".
        return "Function " + getFunctionName() + " dropped";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
