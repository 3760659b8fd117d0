/*
 * Wraps one diff object and exposes its identifying fields through delegating getters. It also
 * collects that object's differences in a mutable list, which callers fill directly or through the
 * getter.
 */
package com.dradedex.liquibase.ext.diff;

import java.util.ArrayList;
import java.util.List;

/**
 * A changed object of a diff with its differences.
 */
public class FormattedChangeObject {
    private final FormattedDiffObject changedObject;
    /**
     * The field is public and getDifferences returns it as is, so additions through either path
     * land in the same list. It starts empty and is never null.
     */
    public List<FormattedDifference> differences = new ArrayList<>();

    public FormattedChangeObject(FormattedDiffObject changedObject) {
        this.changedObject = changedObject;
    }

    public String getSerializedObjectName() {
        return changedObject.getSerializedObjectName();
    }

    public String getName() {
        return changedObject.getName();
    }

    public String getType() {
        return changedObject.getType();
    }

    public String getRelationName() {
        return changedObject.getRelationName();
    }

    public String getSchemaName() {
        return changedObject.getSchemaName();
    }

    public String getCatalogName() {
        return changedObject.getCatalogName();
    }

    public String getTablespace() {
        return changedObject.getTablespace();
    }

    public List<FormattedDifference> getDifferences() {
        return differences;
    }
}
