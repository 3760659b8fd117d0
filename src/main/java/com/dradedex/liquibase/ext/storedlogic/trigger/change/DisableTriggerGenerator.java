/*
 * Generates the SQL that disables one trigger on Oracle, SQL Server or Postgres, each with its own
 * syntax. Validation requires the trigger name on all three, and adds the scope/tableName rules
 * for SQL Server and a required tableName for Postgres. generateSql builds a single statement and,
 * when Config accepts the catalog, surrounds it with catalog switch statements.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import com.dradedex.liquibase.ext.storedlogic.config.Config;
import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractStoLoSqlGenerator;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

public class DisableTriggerGenerator extends AbstractSqlGenerator<DisableTriggerStatement> {
	
	@Override
	
	public boolean supports(DisableTriggerStatement disableTriggertStatement, Database database) {
        // Only these three database families are supported; every other database is rejected here.
        if (!(database instanceof OracleDatabase || database instanceof MSSQLDatabase || database instanceof PostgresDatabase)) {
            return false;
        }
        return true;
	}


	@Override
	public ValidationErrors validate(DisableTriggerStatement disableTriggerStatement, Database database, SqlGeneratorChain sqlGeneratorChain) {
		ValidationErrors validationErrors = new ValidationErrors();
		validationErrors.checkRequiredField("triggerName", disableTriggerStatement.getTriggerName());
		
		if (database instanceof MSSQLDatabase) {
			// On SQL Server a given scope must be CATALOG or TABLE, compared without regard to
			// case.
			if (disableTriggerStatement.getScope() != null && (!disableTriggerStatement.getScope().equalsIgnoreCase("CATALOG") && !disableTriggerStatement.getScope().equalsIgnoreCase("TABLE"))) {
				validationErrors.addError("Invalid disableTrigger scope: " + disableTriggerStatement.getScope());
			}
			// A table name combined with CATALOG scope is an error, since a database-level trigger
			// has no table.
			if (disableTriggerStatement.getTableName() != null && "CATALOG".equalsIgnoreCase(disableTriggerStatement.getScope())) {
				validationErrors.addError("Cannot specify tableName and scope != TABLE");
			}
			
			// A null scope counts as TABLE, so with neither scope nor tableName set, SQL Server
			// validation fails.
			if ((disableTriggerStatement.getScope() == null || disableTriggerStatement.getScope().equalsIgnoreCase("TABLE")) && disableTriggerStatement.getTableName() == null) {
				validationErrors.addError("tableName is required if scope is TABLE or not set");
			}
                	
		}
		
		if (database instanceof PostgresDatabase) {
			// Postgres disables triggers through ALTER TABLE, so the table name is mandatory
			// there.
			validationErrors.checkRequiredField("tableName", disableTriggerStatement.getTableName());
		}
		
		return validationErrors;
	}
    

	@Override
	public Sql[] generateSql(DisableTriggerStatement disableTriggerStatement, Database database, SqlGeneratorChain sqlGeneratorChain) {
		StringBuilder sql = new StringBuilder();
        if (database instanceof OracleDatabase) {
        	// Oracle form: ALTER TRIGGER <schema-qualified name> DISABLE, with no catalog passed
        	// to the escaping.
        	sql.append("ALTER ").append("TRIGGER ");
        	if (disableTriggerStatement.getTriggerName() == null) {
        		throw new IllegalStateException("Sorry but triggerName must be set");
        	}
        	sql.append(database.escapeObjectName(null, disableTriggerStatement.getSchemaName(), disableTriggerStatement.getTriggerName(), Trigger.class)).append(" ");
            sql.append("DISABLE");
        } else if (database instanceof MSSQLDatabase) {
        	// Case-insensitive, so a scope of catalog or Catalog also selects a database-level
        	// trigger.
        	boolean catalogTrigger = "CATALOG".equalsIgnoreCase(disableTriggerStatement.getScope());
        	
        	sql.append("DISABLE ").append("TRIGGER ");
        	if (disableTriggerStatement.getTriggerName() == null) {
        		throw new IllegalStateException("Sorry but triggerName must be set");
        	}
        	if (catalogTrigger) {
        		// A database-level trigger name is escaped without schema; other triggers are
        		// schema-qualified.
        		sql.append(database.escapeObjectName(disableTriggerStatement.getTriggerName(), Trigger.class));
        	} else {
        		sql.append(database.escapeObjectName(null, disableTriggerStatement.getSchemaName(), disableTriggerStatement.getTriggerName(), Trigger.class));
        	}
        	sql.append(" ");
    		sql.append(" ON ");
    		// CATALOG scope targets DATABASE; otherwise the target is the escaped
    		// catalog.schema.table. For example, trigger t with scope CATALOG gives DISABLE
    		// TRIGGER t ON DATABASE, ignoring quoting.
    		if (disableTriggerStatement.getScope() != null && catalogTrigger) {
    			sql.append("DATABASE");
    		} else {
        		sql.append(database.escapeTableName(disableTriggerStatement.getCatalogName(), disableTriggerStatement.getSchemaName(), disableTriggerStatement.getTableName()));
    		}
        } else if (database instanceof PostgresDatabase) {
            // Postgres form: ALTER TABLE <schema.table> DISABLE TRIGGER <name>.
            sql.append("ALTER TABLE ");
            sql.append(database.escapeObjectName(null, disableTriggerStatement.getSchemaName(), disableTriggerStatement.getTableName(), Trigger.class)).append(" ");
            sql.append(" DISABLE TRIGGER ");
            sql.append(database.escapeObjectName(disableTriggerStatement.getTriggerName(), Trigger.class));
        } else {
        	// Reached only for a database outside the three handled above, which supports()
        	// already rejects.
        	throw new UnexpectedLiquibaseException("Unsupported database type "+database.getShortName());
        }

        Sql generatedSql = new UnparsedSql(sql.toString());
        // Catalog sets are added around the single statement only for a multi-catalog setup
        // accepted by Config.
        if (Config.getInstance().isValidMultiCatalog(database, disableTriggerStatement.getCatalogName())) {
            List<Sql> sqlList = new ArrayList<>(Arrays.asList(generatedSql));
            AbstractStoLoSqlGenerator.surroundWithCatalogSets(sqlList, disableTriggerStatement.getCatalogName(), database);
            return sqlList.toArray(new Sql[0]);
        } else {
            return new Sql[]{generatedSql};
        }
		
	}
	
	

}
