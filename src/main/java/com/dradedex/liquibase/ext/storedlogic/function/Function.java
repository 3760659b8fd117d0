package com.dradedex.liquibase.ext.storedlogic.function;

import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;

/**
 * A stored function. On PostgreSQL the name carries the argument list ("f(a integer)"), so
 * overloads stay apart; functionName then holds the bare name and arguments the list.
 */
public class Function extends StoredDatabaseLogic<Function> {

    public Function() {
    }

    public Function(String catalogName, String schemaName, String functionName) {
        this.setSchema(new Schema(catalogName, schemaName));
        this.setName(functionName);
    }

    public String getFunctionName() {
        return getAttribute("functionName", String.class);
    }

    public Function setFunctionName(String functionName) {
        setAttribute("functionName", functionName);
        return this;
    }

    public String getArguments() {
        return getAttribute("arguments", String.class);
    }

    public Function setArguments(String arguments) {
        setAttribute("arguments", arguments);
        return this;
    }

    public String getDropName() {
        return getAttribute("dropName", String.class);
    }

    public Function setDropName(String dropName) {
        setAttribute("dropName", dropName);
        return this;
    }
}
