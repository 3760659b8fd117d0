/*
 * Describes one synonym as a snapshot object in which every value is a named attribute, so
 * comparators and generators all read the same keys. A schema is present only for private
 * synonyms. The target is held in objectSchema, objectName and objectType.
 */
package com.dradedex.liquibase.ext.appdba.synonym;

import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;

/**
 * A synonym (an alias on the DB2 family). All state lives in named attributes, so the diff
 * compares "objectSchema", "objectName", "objectType" and "private" by name. A public synonym has
 * no schema.
 */
public class Synonym extends AbstractDatabaseObject {

    public Synonym() {
    }

    /**
     * A Schema is made only when a catalog or schema name is given. With both null the synonym
     * stays schema-less, as a public synonym is.
     */
    public Synonym(String catalogName, String schemaName, String name) {
        setName(name);
        if (catalogName != null || schemaName != null) {
            setSchema(new Schema(catalogName, schemaName));
        }
    }

    @Override
    public DatabaseObject[] getContainingObjects() {
        // Null for a schema-less synonym; otherwise a one-element array holding its schema.
        return getSchema() == null ? null : new DatabaseObject[]{getSchema()};
    }

    @Override
    public String getName() {
        return getAttribute("name", String.class);
    }

    @Override
    public Synonym setName(String name) {
        setAttribute("name", name);
        return this;
    }

    @Override
    public Schema getSchema() {
        return getAttribute("schema", Schema.class);
    }

    public Synonym setSchema(Schema schema) {
        setAttribute("schema", schema);
        return this;
    }

    /**
     * The schema of the object the synonym points to.
     */
    public Schema getObjectSchema() {
        return getAttribute("objectSchema", Schema.class);
    }

    public Synonym setObjectSchema(String catalogName, String schemaName) {
        // The catalog name is wrapped in its own Catalog, even when it is null.
        setAttribute("objectSchema", new Schema(new Catalog(catalogName), schemaName));
        return this;
    }

    public String getObjectName() {
        return getAttribute("objectName", String.class);
    }

    public Synonym setObjectName(String objectName) {
        setAttribute("objectName", objectName);
        return this;
    }

    public String getObjectType() {
        return getAttribute("objectType", String.class);
    }

    public Synonym setObjectType(String objectType) {
        setAttribute("objectType", objectType);
        return this;
    }

    public boolean isPrivate() {
        // Defaults to false when the attribute was never set, so a new synonym counts as public.
        return getAttribute("private", false);
    }

    public Synonym setPrivate(boolean isPrivate) {
        setAttribute("private", isPrivate);
        return this;
    }

    @Override
    public String toString() {
        // Shown as schema.name, for example dbo.Orders, or as the bare name when there is no
        // schema.
        return getSchema() == null ? getName() : getSchema().getName() + "." + getName();
    }
}
