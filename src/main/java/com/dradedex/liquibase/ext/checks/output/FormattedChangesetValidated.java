/*
 * Identifies one changeset that was validated, by its id, author and file path.
 */
package com.dradedex.liquibase.ext.checks.output;

import liquibase.logging.mdc.CustomMdcObject;

public class FormattedChangesetValidated implements CustomMdcObject {

    public String id;
    public String author;
    public String filepath;

}
