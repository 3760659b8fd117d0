/*
 * Models a table check constraint as a Liquibase database object whose whole state lives in the
 * attribute map: name, owning table, body, and the disabled and validate flags. The schema is not
 * stored but is read from the table. Identity for equals, hashCode and compareTo rests on the name
 * compared ignoring case, plus the schema text when both sides have one.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.util.StringUtil;

public class CheckConstraint extends AbstractDatabaseObject {

	/**
	 * Seeds disabled with false, so isDisabled, which unboxes the stored Boolean, has a value
	 * before setDisabled is ever called.
	 */
	public CheckConstraint() {
		setAttribute("disabled", false);
	}
	
	@Override
    public DatabaseObject[] getContainingObjects() {
        return null;
    }

    @Override
    public String getName() {
        return getAttribute("name", String.class);
    }

    @Override
    public CheckConstraint setName(String name) {
        setAttribute("name", name);
        return this;
    }

    @Override
    public Schema getSchema() {
        // The schema is derived from the table on every call; with no table set there is no
        // schema.
        if (getTable() == null) {
            return null;
        }
        return getTable().getSchema();
    }

    public Table getTable() {
        return getAttribute("table", Table.class);
    }

    public CheckConstraint setTable(Table table) {
        setAttribute("table", table);
        return this;
    }
    
    public CheckConstraint setDisabled(final boolean disabled) {
    	setAttribute("disabled", disabled);
    	return this;
    }

    public boolean isDisabled() {
    	return getAttribute("disabled", Boolean.class);
    }
    
    public CheckConstraint setValidate(final boolean validate) {
    	setAttribute("validate", validate);
    	return this;
    }

    /**
     * Unlike disabled, validate is not seeded in the constructor; the default of true is supplied
     * here when the attribute was never set.
     */
    public boolean isValidate() {
    	return getAttribute("validate", true);
    }
    
    public String getBody() {
    	return getAttribute("body", String.class);
	}

    public CheckConstraint setBody(final String body) {
    	setAttribute("body", body);
    	return this;
    }

    @Override
    public String toString() {
        final Table table = getTable();
        if (table == null) {
            return getName();
        } else {
            return getName() + " on " + table.getName();
        }
    }

    @Override
    public int compareTo(final Object o) {
        // Equal constraints compare as 0 before falling back to the superclass ordering, which
        // keeps compareTo in line with the case-insensitive equals.
        if (this.equals(o)) {
            return 0;
        }
        return super.compareTo(o);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final CheckConstraint that = (CheckConstraint) obj;

        // Schemas are compared only when both sides have a table. If either lacks one, the name
        // alone decides; for example, CK_A and ck_a are then equal.
        if ((this.getSchema() != null) && (that.getSchema() != null)) {
            // same schema alone is not enough, the names must match too
            if (!this.getSchema().toString().equalsIgnoreCase(that.getSchema().toString())) {
                return false;
            }
            return (this.getName() == null) ? (that.getName() == null) : this.getName().equalsIgnoreCase(that.getName());
        }
        return this.getName().equalsIgnoreCase(that.getName());
    }

    @Override
    public int hashCode() {
        // Lowercasing matches the case-insensitive name check in equals, so equal constraints hash
        // alike. A null name hashes as the empty string.
        return StringUtil.trimToEmpty(getName()).toLowerCase().hashCode();
    }
}
