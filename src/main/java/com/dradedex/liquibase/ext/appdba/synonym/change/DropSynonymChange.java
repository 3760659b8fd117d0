/*
 * Holds the settings of a dropSynonym change-set entry and turns them into a single
 * DropSynonymStatement for the drop generator. It carries only the synonym's own coordinates, its
 * privacy and the object type, because a drop does not need the target object. CreateSynonymChange
 * also builds this class as its rollback.
 */
package com.dradedex.liquibase.ext.appdba.synonym.change;

import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "dropSynonym",
                description = "Drops a synonym", priority = 101, appliesTo = "synonym")
public class DropSynonymChange extends AbstractChange {

    /**
     * Null is treated as public: outside SQL Server a catalog or schema is rejected, and PUBLIC is
     * emitted on Oracle and DB2.
     */
    private Boolean isPrivate;
    private String synonymCatalogName;
    private String synonymSchemaName;
    private String synonymName;
    /**
     * Required by the drop validator only on DB2Database.
     */
    private String objectType; //DB2

    public Boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(Boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public String getSynonymCatalogName() {
        return synonymCatalogName;
    }

    public void setSynonymCatalogName(String synonymCatalogName) {
        this.synonymCatalogName = synonymCatalogName;
    }

    public String getSynonymSchemaName() {
        return synonymSchemaName;
    }

    public void setSynonymSchemaName(String synonymSchemaName) {
        this.synonymSchemaName = synonymSchemaName;
    }

    public String getSynonymName() {
        return synonymName;
    }

    public void setSynonymName(String synonymName) {
        this.synonymName = synonymName;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    @Override
    public String getConfirmationMessage() {
        return "Synonym " + getSynonymName() + " dropped";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // The constructor takes catalog, schema and name; privacy and object type are applied
        // fluently to the returned statement.
        return new SqlStatement[]{new DropSynonymStatement(getSynonymCatalogName(), getSynonymSchemaName(), getSynonymName()).setPrivate(isPrivate())
                .setObjectType(getObjectType())};
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.dradedex.net/xml/ns/appdba";
    }
}
