package com.dradedex.liquibase.ext.scripts;

/**
 * Handed to a custom check script as its status binding: the script sets fired and message when
 * the check triggers.
 */
public class ScriptReturnDTO {

    public boolean fired;
    public String message;

}
