/*
 * supports says whether an implementation handles an object on a database, and addOptions then
 * writes that object's storage options using the snapshot.
 */
package com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;

public interface StorageOptionsHandler {

    boolean supports(Database database, DatabaseObject foundObject);

    void addOptions(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException;
}
