/*
 * Declares script types, with PYTHON as the only constant.
 */
package com.dradedex.liquibase.ext.rules.api;

public enum ScriptTypeEnum {
    PYTHON
;
}
