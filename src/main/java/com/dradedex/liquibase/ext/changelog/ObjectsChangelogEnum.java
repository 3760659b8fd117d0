package com.dradedex.liquibase.ext.changelog;

/**
 * The kinds of object that can be written to their own changelogs; NONE and ALL select none or every kind.
 */
public enum ObjectsChangelogEnum {
    NONE, ALL, TABLE, VIEW, DML, SEQUENCE, INDEX, STOREDPROCEDURE, FUNCTION, TRIGGER, PACKAGE, FOREIGNKEY,
    PRIMARYKEY, UNIQUECONSTRAINT, CHECKCONSTRAINT, SYNONYM, TYPE, COLUMN
}
