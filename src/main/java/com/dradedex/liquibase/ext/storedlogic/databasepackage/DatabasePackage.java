package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import liquibase.structure.core.StoredDatabaseLogic;

/**
 * An Oracle or DB2 package specification.
 */
public class DatabasePackage extends StoredDatabaseLogic<DatabasePackage> {
}
