/*
 * Carries the location and name of one synonym to drop, with its object type and privacy added
 * afterwards through chained setters.
 */
package com.dradedex.liquibase.ext.appdba.synonym.change;

import liquibase.statement.AbstractSqlStatement;

/**
 * The values of a dropSynonym change, handed to DropSynonymGenerator. Setters return this so
 * calls can be chained.
 */
public class DropSynonymStatement extends AbstractSqlStatement {

    /**
     * Fixed at construction. Catalog and schema may be null for a public synonym.
     */
    private final String synonymCatalogName;
    private final String synonymSchemaName;
    private final String synonymName;
    /**
     * These stay unset until a setter runs, and the boxed privacy stays null rather than false
     * when it is not given.
     */
    private String objectType;
    private Boolean isPrivate;

    public DropSynonymStatement(String synonymCatalogName, String synonymSchemaName, String synonymName) {
        this.synonymCatalogName = synonymCatalogName;
        this.synonymSchemaName = synonymSchemaName;
        this.synonymName = synonymName;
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

    public String getObjectType() {
        return objectType;
    }

    public DropSynonymStatement setObjectType(String objectType) {
        this.objectType = objectType;
        return this;
    }

    public Boolean isPrivate() {
        return isPrivate;
    }

    public DropSynonymStatement setPrivate(Boolean isPrivate) {
        this.isPrivate = isPrivate;
        return this;
    }
}
