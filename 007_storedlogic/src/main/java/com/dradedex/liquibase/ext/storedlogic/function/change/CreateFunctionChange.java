/*
 * Creates a stored function by reusing the stored-procedure change: the procedure name and text
 * accessors are redirected onto functionName and functionBody, and the inherited properties are
 * marked as non-change properties so only the function ones are exposed. generateStatements then
 * wraps the prepared logic text and delimiter in one CreateFunctionStatement, which also carries
 * catalog, schema, name and the replaceIfExists flag.
 */
package com.dradedex.liquibase.ext.storedlogic.function.change;

import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.change.core.CreateProcedureChange;
import liquibase.database.Database;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createFunction", description = "Creates a stored function", priority = 101, appliesTo = "function")
public class CreateFunctionChange extends CreateProcedureChange {
	
	private	String	functionName;
	private	String	functionBody;

	/**
	 * Marked non-change so metadata and serialization see functionName instead of a second,
	 * duplicate procedureName property.
	 */
	@Override
	@DatabaseChangeProperty(isChangeProperty = false)
	public String getProcedureName() {
		return getFunctionName();
	}

	/**
	 * Redirecting the setter means inherited code that fills procedureName actually stores into
	 * functionName, so both views stay identical.
	 */
	@Override
	public void setProcedureName(String procedureName) {
		setFunctionName(procedureName);
	}

	@Override
	@DatabaseChangeProperty(isChangeProperty = false)
	public String getProcedureText() {
		return getFunctionBody();
	}

	@Override
	public void setProcedureText(String procedureText) {
		setFunctionBody(procedureText);
	}
	
	@DatabaseChangeProperty(mustEqualExisting ="function", description = "Name of the function to drop")
	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	/**
	 * DIRECT_VALUE makes the body serialize as the element's text content rather than as an
	 * attribute.
	 */
	@DatabaseChangeProperty(serializationType = LiquibaseSerializable.SerializationType.DIRECT_VALUE)
	public String getFunctionBody() {
		return functionBody;
	}

	public void setFunctionBody(String functionBody) {
		this.functionBody = functionBody;
	}

	@Override
	public String getConfirmationMessage() {
		return new StringBuilder("Function ").append(getFunctionName()).append(" created").toString();
	}
	
	/**
	 * Builds from the logicText argument rather than getFunctionBody(), so whatever text the
	 * inherited statement generation prepared is what reaches the statement.
	 */
	@Override
	protected SqlStatement[] generateStatements(String logicText, String endDelimiter, Database database) {
		CreateFunctionStatement statement = new CreateFunctionStatement(this.getCatalogName(), this.getSchemaName(), this.getFunctionName(), logicText, endDelimiter);
		statement.setReplaceIfExists(getReplaceIfExists());

		return new SqlStatement[]{statement};
	}
	
	@Override
	public String getSerializedObjectNamespace() {
		return "http://www.dradedex.net/xml/ns/storedlogic";
	}
}
