package com.dradedex.liquibase.ext.tools.jcl;

/**
 * One line of a JCL job's output.
 */
public record JclJobOutput(int rowNumber, String text) {
}
