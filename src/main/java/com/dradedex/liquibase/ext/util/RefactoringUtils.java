/*
 * Builds a ValidationErrors holding one error that rejects a change on the current database
 * product.
 */
package com.dradedex.liquibase.ext.util;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.ChangeFactory;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.exception.ValidationErrors;

public class RefactoringUtils {
    public static ValidationErrors createValidationErrors(Database database, Change refactoring) {
        ChangeSet changeSet = refactoring.getChangeSet();
        // The message names the changeset id and author, the change type from ChangeFactory
        // metadata prefixed with pro:, the database product, and how to limit when the changeset
        // runs.
        String changeType = Scope.getCurrentScope().getSingleton(ChangeFactory.class).getChangeMetaData(refactoring).getName();
        ValidationErrors validationErrors = new ValidationErrors();
        String message = "Changeset ID: " + changeSet.getId() + " Changeset Author: " + changeSet.getAuthor() + "\n";
        message += "Change Type 'pro:" + changeType + "' is not allowed for " + database.getDatabaseProductName() + ".\n";
        message += "You may either remove the changeset from the change log or use the dbms, labels, or context\n";
        message += "attributes on the changeset to control when this changeset should be executed.";
        validationErrors.addError(message);
        return validationErrors;
    }
}
