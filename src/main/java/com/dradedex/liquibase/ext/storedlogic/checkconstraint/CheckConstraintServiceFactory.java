package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import liquibase.SingletonObject;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;

/**
 * Scope singleton handing out the check constraint service of a database; null where there is
 * none (every database but Oracle).
 */
public class CheckConstraintServiceFactory implements SingletonObject {

	public CheckConstraintService getService(Database database) {
		return database instanceof OracleDatabase ? new OracleCheckConstraintService() : null;
	}
}
