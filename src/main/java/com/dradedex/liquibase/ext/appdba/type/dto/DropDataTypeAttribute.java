/*
 * A bean for the dropDataTypeAttribute element of the appdba namespace, naming one composite-type
 * attribute to drop. It holds the name, an ifExists flag and the onDelete text, and the liquibase
 * serializer writes it under that element name.
 */
package com.dradedex.liquibase.ext.appdba.type.dto;

import liquibase.serializer.AbstractLiquibaseSerializable;

/**
 * Drops an attribute of a composite type: ALTER TYPE ... DROP ATTRIBUTE [IF EXISTS] name [onDelete].
 */
public class DropDataTypeAttribute extends AbstractLiquibaseSerializable {

    private String name;
    /**
     * Primitive, so an unset flag is false, unlike the boxed flag of DropCompositeTypeChange.
     */
    private boolean ifExists;
    private String onDelete;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isIfExists() {
        return ifExists;
    }

    public void setIfExists(boolean ifExists) {
        this.ifExists = ifExists;
    }

    public String getOnDelete() {
        return onDelete;
    }

    public void setOnDelete(String onDelete) {
        this.onDelete = onDelete;
    }

    @Override
    public String getSerializedObjectName() {
        // Element name this object has in a changelog.
        return "dropDataTypeAttribute";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.dradedex.net/xml/ns/appdba";
    }
}
