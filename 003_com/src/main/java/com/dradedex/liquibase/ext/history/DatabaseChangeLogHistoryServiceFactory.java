package com.dradedex.liquibase.ext.history;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.SingletonObject;
import liquibase.database.Database;

/**
 * Hands out one history service per database; reached through Scope.getSingleton.
 */
public class DatabaseChangeLogHistoryServiceFactory implements SingletonObject {

    private final Map<Database, DatabaseChangeLogHistoryService> services = new ConcurrentHashMap<>();

    public DatabaseChangeLogHistoryService getService(Database database) {
        return services.computeIfAbsent(database, db -> new DatabaseChangeLogHistoryService());
    }
}
