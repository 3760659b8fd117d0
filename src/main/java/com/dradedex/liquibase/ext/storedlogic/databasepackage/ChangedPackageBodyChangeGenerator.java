/*
 * Turns a changed Oracle package body into a change that recreates it. It claims
 * DatabasePackageBody types on Oracle at priority 101. fixChanged reacts only when the body
 * differs, and then copies the object's name, its converted body and, if requested, its catalog
 * and schema into a CreatePackageBodyChange. The external-file subclass post-processes this
 * result.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import com.dradedex.liquibase.ext.storedlogic.AbstractChangedStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.CreatePackageBodyChange;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredDatabaseLogic;

public class ChangedPackageBodyChangeGenerator extends AbstractChangedStoredLogicChangeGenerator {
   @Override
   public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
       if (database instanceof OracleDatabase && DatabasePackageBody.class.isAssignableFrom(objectType)) {
           return 101;
       }

       return PRIORITY_NONE;
   }

   @Override
   public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences differences, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
       // Differences in any attribute other than the body produce no change, so null is returned
       // and this generator contributes nothing.
       if (differences.isDifferent("body")) {

           CreatePackageBodyChange change = new CreatePackageBodyChange();

           // Before the body is stored it passes through the inherited convertToReplace together
           // with the comparison database.
           change.setPackageBodyText(convertToReplace(((StoredDatabaseLogic) changedObject).getBody(), comparisonDatabase));
           change.setPackageBodyName(changedObject.getName());

           // Catalog and schema are set only when the diff output control asks for them; otherwise
           // they stay unset.
           if (control.getIncludeCatalog()) {
               change.setCatalogName(changedObject.getSchema().getCatalogName());
           }
           if (control.getIncludeSchema()) {
               change.setSchemaName(changedObject.getSchema().getName());
           }

           return new Change[]{change};
       }

       return null;
   }
}
