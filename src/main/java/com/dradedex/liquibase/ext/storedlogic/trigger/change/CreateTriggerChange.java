/*
 * Defines the createTrigger change, which reuses the inherited procedure-change machinery for
 * triggers. It does this by mapping the inherited procedure name and text onto its own trigger
 * name and body. Validation adds one SQL Server rule for disabled triggers on top of the parent's
 * checks. generateStatements turns the change into a single CreateTriggerStatement carrying the
 * resolved text, end delimiter, disabled flag, scope, table and replace flag, which a matching SQL
 * generator then renders.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.change.core.CreateProcedureChange;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.statement.SqlStatement;

/**
 * Registers the change under the name createTrigger at priority 101, the same value the
 * create-trigger generator reports.
 */
@DatabaseChange(
		   name="createTrigger", 
		   description = "Creates a stored trigger", 
		   priority = 101, 
		   appliesTo = "trigger")
public class CreateTriggerChange extends CreateProcedureChange {
    private String triggerName;
    private String triggerBody;

    /**
     * A Boolean rather than a boolean, so null means the attribute was not given;
     * generateStatements turns null into false.
     */
    private Boolean disabled;

    private String tableName;
    private String scope;

    @Override
    public ValidationErrors validate(Database database) {
        // Starts from the parent's errors so that the inherited procedure checks still apply.
        ValidationErrors errors = super.validate(database);

        if (database instanceof MSSQLDatabase) {

            if (getDisabled() != null && getDisabled()) {
                // On SQL Server a disabled trigger also needs a disable statement with an ON
                // target, so either scope or tableName must be set; with both null this adds an
                // error.
                if (getScope() == null && getTableName() == null){
                    errors.addError("tableName or scope is required when creating a disabled trigger");
                }
            }
        }
        return errors;
    }
    
    /**
     * The inherited procedure name and text are redirected to the trigger fields, and
     * isChangeProperty=false keeps them out of the change's property metadata, so triggerName and
     * triggerBody are the only exposed names.
     */
    @Override
    @DatabaseChangeProperty(isChangeProperty=false)
    public String getProcedureName() {
    	return getTriggerName();
    }
    
    @Override
    public void setProcedureName(String procedureName) {
    	setTriggerName(procedureName);
    }
    
    @Override
    @DatabaseChangeProperty(isChangeProperty=false)
    public String getProcedureText() {
    	return getTriggerBody();
    }
    
    @Override
    public void setProcedureText(String procedureText) {
    	setTriggerBody(procedureText);
    }

    /**
     * mustEqualExisting ties this property to an existing trigger object.
     */
    @DatabaseChangeProperty(mustEqualExisting ="trigger", description = "Name of the trigger to drop")
    public String getTriggerName() {
        return triggerName;
    }

    public void setTriggerName(String trigger) {
        this.triggerName = trigger;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * DIRECT_VALUE makes the body serialize as a direct value rather than as a named attribute.
     */
    @DatabaseChangeProperty(serializationType = LiquibaseSerializable.SerializationType.DIRECT_VALUE)
    public String getTriggerBody() {
        return triggerBody;
    }

    public void setTriggerBody(String triggerBody) {
        this.triggerBody = triggerBody;
    }

    @Override
    public String getConfirmationMessage() {
        return "Trigger "+getTriggerName()+" created";
    }

    @Override
    protected SqlStatement[] generateStatements(String logicText, String endDelimiter, Database database) {
        // A null disabled flag is treated as false, so the statement always gets a definite value.
        boolean disabled = false;
        if (getDisabled() != null) {
            disabled = getDisabled();
        }
        CreateTriggerStatement statement = new CreateTriggerStatement(
                getCatalogName(),
                getSchemaName(),
                getTriggerName(),
                logicText,
                endDelimiter
        );
        statement.setDisabled(disabled);
        statement.setScope(getScope());
        statement.setTableName(getTableName());
        statement.setReplaceIfExists(getReplaceIfExists());
        return new SqlStatement[] {statement};
    }

    /**
     * Namespace used when this change is written out by a serializer.
     */
    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.dradedex.net/xml/ns/storedlogic";
    }    
    
}
