/*
 * Keeps one history service per Database in a synchronized weak map, so concurrent lookups share
 * one service and an entry can be dropped once its database is no longer referenced elsewhere.
 */
package com.dradedex.liquibase.ext.history;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import liquibase.SingletonObject;
import liquibase.database.Database;

/**
 * Hands out one history service per database; reached through Scope.getSingleton.
 */
public class DatabaseChangeLogHistoryServiceFactory implements SingletonObject {

    private final Map<Database, DatabaseChangeLogHistoryService> services = Collections.synchronizedMap(new WeakHashMap<>());

    public DatabaseChangeLogHistoryService getService(Database database) {
        // computeIfAbsent on the synchronized wrapper runs under its lock, so at most one service
        // is created for each database key.
        return services.computeIfAbsent(database, db -> new DatabaseChangeLogHistoryService());
    }
}
