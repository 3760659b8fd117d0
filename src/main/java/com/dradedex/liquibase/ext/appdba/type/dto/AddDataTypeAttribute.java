/*
 * A bean for the addDataTypeAttribute element of the appdba namespace, holding one attribute to
 * add to a composite type. Its getters and setters carry name, type, optional collation and the
 * onCreate text, and the liquibase serializer reads and writes it under that element name.
 */
package com.dradedex.liquibase.ext.appdba.type.dto;

import liquibase.serializer.AbstractLiquibaseSerializable;

/**
 * Adds an attribute to a composite type: ALTER TYPE ... ADD ATTRIBUTE name type [COLLATE "c"] [onCreate].
 */
public class AddDataTypeAttribute extends AbstractLiquibaseSerializable {

    private String name;
    private String type;
    private String collation;
    /**
     * Free text with no check here; null leaves the clause out of the form shown above.
     */
    private String onCreate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCollation() {
        return collation;
    }

    public void setCollation(String collation) {
        this.collation = collation;
    }

    public String getOnCreate() {
        return onCreate;
    }

    public void setOnCreate(String onCreate) {
        this.onCreate = onCreate;
    }

    @Override
    public String getSerializedObjectName() {
        // Element name this object has in a changelog.
        return "addDataTypeAttribute";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.dradedex.net/xml/ns/appdba";
    }
}
