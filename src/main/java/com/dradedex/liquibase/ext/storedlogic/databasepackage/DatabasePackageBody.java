package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import liquibase.structure.core.StoredDatabaseLogic;

/**
 * An Oracle or DB2 package body.
 */
public class DatabasePackageBody extends StoredDatabaseLogic<DatabasePackageBody> {
}
