/*
 * Turns a check constraint that the diff found missing into a single AddCheckConstraintChange. The
 * change carries the constraint's table, name, body and flags, and optionally the catalog and
 * schema names. It is ordered after table and column changes.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.AddCheckConstraintChange;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.AbstractChangeGenerator;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.MissingObjectChangeGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Table;

public class MissingCheckConstraintChangeGenerator extends AbstractChangeGenerator implements MissingObjectChangeGenerator {
	
	@Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
		// Applies only to CheckConstraint types, which includes subclasses; every other type gets
		// PRIORITY_NONE.
		if (CheckConstraint.class.isAssignableFrom(objectType)) {	        
	    	return PRIORITY_DEFAULT;
		} else {
            return PRIORITY_NONE;
        }
    }
	
	public Class<? extends DatabaseObject>[] runAfterTypes() {
        // Changes for tables and columns come first, so the constraint's table and the columns its
        // body uses are created before it.
        return new Class[]{
        	Table.class,
        	Column.class
        };
    }
	
	public Class<? extends DatabaseObject>[] runBeforeTypes() {
        return null;
    }
	
	 public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
		 CheckConstraint constraint = (CheckConstraint) missingObject;
		 
		 // A constraint with no table cannot be placed, so no change is produced for it.
		 if (constraint.getTable() == null)
			 return null;
	
	     AddCheckConstraintChange change = new AddCheckConstraintChange();
	     change.setTableName(constraint.getTable().getName());
	     // Both the catalog name and the schema name are read from the table's schema, so that
	     // schema must be set whenever either option is on.
	     if (control.getIncludeCatalog()) {
	         change.setCatalogName(constraint.getTable().getSchema().getCatalogName());
	     }
	
	     if (control.getIncludeSchema()) {
	         change.setSchemaName(constraint.getTable().getSchema().getName());
	     }
	
	     change.setConstraintName(constraint.getName());
	     change.setConstraintBody(constraint.getBody());
	     change.setDisabled(constraint.isDisabled());
	     
	     // Validate is copied only when it is false; otherwise the change keeps its own default.
	     if(!constraint.isValidate()){
	    	 change.setValidate(constraint.isValidate());
	     }
	
	     return new Change[]{change};
	    }

}
