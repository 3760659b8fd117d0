/*
 * Carries the values of one synonym creation from the change to its SQL generator. The names of
 * the synonym and of its target are fixed at construction. The type, privacy and replace-if-exists
 * values are set afterwards and stay null until then.
 */
package com.dradedex.liquibase.ext.appdba.synonym.change;

import liquibase.statement.AbstractSqlStatement;

/**
 * The values of a createSynonym change, handed to CreateSynonymGenerator. Setters return this so
 * calls can be chained.
 */
public class CreateSynonymStatement extends AbstractSqlStatement {

    /**
     * The synonym's location and name. Catalog and schema may be null, as they are for a public
     * synonym.
     */
    private final String synonymCatalogName;
    private final String synonymSchemaName;
    private final String synonymName;
    /**
     * The target's location and name, which do not change after construction.
     */
    private final String objectCatalogName;
    private final String objectSchemaName;
    private final String objectName;
    /**
     * The flags are boxed Booleans, so null means the value was never given rather than false.
     */
    private String objectType;
    private Boolean isPrivate;
    private Boolean replaceIfExists;

    /**
     * Takes no type or flags. Chain setObjectType, setPrivate and setReplaceIfExists after it when
     * they are needed.
     */
    public CreateSynonymStatement(String synonymCatalogName, String synonymSchemaName, String synonymName,
                                  String objectCatalogName, String objectSchemaName, String objectName) {
        this.synonymCatalogName = synonymCatalogName;
        this.synonymSchemaName = synonymSchemaName;
        this.synonymName = synonymName;
        this.objectCatalogName = objectCatalogName;
        this.objectSchemaName = objectSchemaName;
        this.objectName = objectName;
    }

    public String getSynonymCatalogName() {
        return synonymCatalogName;
    }

    public String getSynonymSchemaName() {
        return synonymSchemaName;
    }

    public String getSynonymName() {
        return synonymName;
    }

    public String getObjectCatalogName() {
        return objectCatalogName;
    }

    public String getObjectSchemaName() {
        return objectSchemaName;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getObjectType() {
        return objectType;
    }

    public CreateSynonymStatement setObjectType(String objectType) {
        this.objectType = objectType;
        return this;
    }

    public Boolean isPrivate() {
        return isPrivate;
    }

    public CreateSynonymStatement setPrivate(Boolean isPrivate) {
        this.isPrivate = isPrivate;
        return this;
    }

    public Boolean getReplaceIfExists() {
        return replaceIfExists;
    }

    public CreateSynonymStatement setReplaceIfExists(Boolean replaceIfExists) {
        this.replaceIfExists = replaceIfExists;
        return this;
    }
}
