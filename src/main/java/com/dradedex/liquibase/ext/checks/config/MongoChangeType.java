/*
 * Maps each MongoDB change type that a check can be configured for to its change class and its
 * changelog name, through the ChangeType interface.
 */
package com.dradedex.liquibase.ext.checks.config;

import com.ralvizo.ext.change.MongoshFileChange;

import liquibase.ext.mongodb.change.CreateCollectionChange;
import liquibase.ext.mongodb.change.CreateIndexChange;
import liquibase.ext.mongodb.change.DropIndexChange;
import liquibase.ext.mongodb.change.InsertManyChange;
import liquibase.ext.mongodb.change.InsertOneChange;

/**
 * The MongoDB change types the MongoDB change type attributes check can be configured for.
 */
public enum MongoChangeType implements ChangeType {
    /**
     * The second argument is what getName returns, and the class is what getClazz returns.
     */
    INSERT_ONE(InsertOneChange.class, "insertOne"),
    INSERT_MANY(InsertManyChange.class, "insertMany"),
    CREATE_COLLECTION(CreateCollectionChange.class, "createCollection"),
    CREATE_INDEX(CreateIndexChange.class, "createIndex"),
    DROP_INDEX(DropIndexChange.class, "dropIndex"),
    /**
     * This constant's class comes from a different package than the other five.
     */
    MONGO_FILE(MongoshFileChange.class, "mongoFile");

    private final Class<?> clazz;
    private final String name;

    MongoChangeType(Class<?> clazz, String name) {
        this.clazz = clazz;
        this.name = name;
    }

    @Override
    public Class<?> getClazz() {
        return clazz;
    }

    @Override
    public String getName() {
        return name;
    }
}
