/*
 * Holds the settings of a createSynonym change-set entry and turns them into one
 * CreateSynonymStatement, which the generator then renders as SQL. Its rollback is a
 * DropSynonymChange built from the same synonym catalog, schema, name, privacy and object type, so
 * the two changes agree on which synonym they address. Liquibase fills the fields through the
 * setters before it asks for statements, inverses or the confirmation message.
 */
package com.dradedex.liquibase.ext.appdba.synonym.change;

import liquibase.change.AbstractChange;
import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createSynonym",
                description = "Creates a synonym", priority = 101, appliesTo = "synonym")
public class CreateSynonymChange extends AbstractChange {

    private String objectCatalogName;
    private String objectSchemaName;
    private String objectName;
    /**
     * Required by the generator only on DB2Database, where it becomes the keyword after FOR in the
     * ALIAS statement.
     */
    private String objectType; // DB2

    /**
     * The generators treat null like false: the synonym is created PUBLIC where the dialect allows
     * it, and its catalog and schema must stay unset or validation fails.
     */
    private Boolean isPrivate;

    /**
     * Only Boolean.TRUE adds OR REPLACE for Oracle and DB2; on SQL Server it only raises a
     * warning.
     */
    private Boolean replaceIfExists;

    /**
     * Used in the synonym's qualified name only when isPrivate is true.
     */
    private String synonymCatalogName;
    private String synonymSchemaName;
    private String synonymName;

    public String getObjectCatalogName() {
        return objectCatalogName;
    }

    public void setObjectCatalogName(String objectCatalogName) {
        this.objectCatalogName = objectCatalogName;
    }

    public String getObjectSchemaName() {
        return objectSchemaName;
    }

    public void setObjectSchemaName(String objectSchemaName) {
        this.objectSchemaName = objectSchemaName;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public Boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(Boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public Boolean getReplaceIfExists() {
        return replaceIfExists;
    }

    public void setReplaceIfExists(Boolean replaceIfExists) {
        this.replaceIfExists = replaceIfExists;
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





    /**
     * Uses only the synonym name, so an unset name yields "Synonym null created".
     */
    @Override
    public String getConfirmationMessage() {
        return "Synonym " + getSynonymName() + " created";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // Passes the synonym coordinates first and the target object coordinates second, in the
        // statement constructor's order; privacy, the replace flag and the object type are then
        // set fluently on the returned statement.
        return new SqlStatement[]{new CreateSynonymStatement(getSynonymCatalogName(), getSynonymSchemaName(), getSynonymName(),
                                    getObjectCatalogName(), getObjectSchemaName(), getObjectName())
            .setPrivate(isPrivate()).setReplaceIfExists(getReplaceIfExists()).setObjectType(getObjectType())
        };
    }

    @Override
    protected Change[] createInverses() {
        // The inverse copies the synonym coordinates, privacy and object type but not the target
        // object or the replace flag, because a drop names only the synonym; objectType is carried
        // over because the drop validator also requires it on DB2.
        DropSynonymChange change = new DropSynonymChange();
        change.setSynonymCatalogName(getSynonymCatalogName());
        change.setSynonymSchemaName(getSynonymSchemaName());
        change.setSynonymName(getSynonymName());
        change.setPrivate(isPrivate());
        change.setObjectType(getObjectType());

        return new Change[]{change};
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.dradedex.net/xml/ns/appdba";
    }
}
