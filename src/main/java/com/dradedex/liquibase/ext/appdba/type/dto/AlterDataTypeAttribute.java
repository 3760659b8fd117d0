/*
 * A bean for the alterDataTypeAttribute element of the appdba namespace, describing a change of
 * one composite-type attribute's data type. It stores the attribute name, new type, optional
 * collation and onUpdate text, and the liquibase serializer writes it under that element name.
 */
package com.dradedex.liquibase.ext.appdba.type.dto;

import liquibase.serializer.AbstractLiquibaseSerializable;

/**
 * Changes the data type of a composite type attribute: ALTER TYPE ... ALTER ATTRIBUTE name SET DATA TYPE newType [COLLATE "c"] [onUpdate].
 */
public class AlterDataTypeAttribute extends AbstractLiquibaseSerializable {

    private String name;
    /**
     * The attribute keeps its name; only this type replaces the old one.
     */
    private String newType;
    private String collation;
    /**
     * Free text with no check here.
     */
    private String onUpdate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNewType() {
        return newType;
    }

    public void setNewType(String newType) {
        this.newType = newType;
    }

    public String getCollation() {
        return collation;
    }

    public void setCollation(String collation) {
        this.collation = collation;
    }

    public String getOnUpdate() {
        return onUpdate;
    }

    public void setOnUpdate(String onUpdate) {
        this.onUpdate = onUpdate;
    }

    @Override
    public String getSerializedObjectName() {
        // Element name this object has in a changelog.
        return "alterDataTypeAttribute";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.dradedex.net/xml/ns/appdba";
    }
}
