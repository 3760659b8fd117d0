/*
 * Generates changelog changes for a check constraint that exists on both sides of a diff but
 * differs in its body or its disabled flag. A body difference is turned into a drop and then a
 * re-add. A disabled difference is turned into a single enable or disable change. Table,
 * constraint, catalog and schema names come from the changed constraint and its table. The
 * difference object supplies the new body.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import com.dradedex.liquibase.ext.storedlogic.AbstractChangedStoredLogicChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.AddCheckConstraintChange;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.DisableCheckConstraintChange;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.DropCheckConstraintChange;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.EnableCheckConstraintChange;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.structure.DatabaseObject;

public class ChangedCheckConstraintChangeGenerator extends AbstractChangedStoredLogicChangeGenerator {

	/**
	 * Claims CheckConstraint and any subclass with priority 101, so this generator is picked over
	 * generators that report a lower value for the same type. Every other type gets PRIORITY_NONE.
	 */
	@Override
	public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
		if (CheckConstraint.class.isAssignableFrom(objectType)) {
			return 101;
		}
		return PRIORITY_NONE;
	}

    /**
     * Changes are appended in a fixed order: drop and add for a body difference, then enable or
     * disable for a flag difference. When both differ there are three changes; when neither
     * differs the array is empty.
     */
    @Override
    public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences differences,
    		DiffOutputControl outputControl, Database referenceDatabase, Database comparisonDatabase,
    		ChangeGeneratorChain chain) {

        CheckConstraint checkConstraint = (CheckConstraint) changedObject;
        List<Change> returnList = new ArrayList<Change>();
        
        // The body is not altered in place but replaced. The drop has to come before the add
        // because both use the same constraint name on the same table.
        if (differences.isDifferent("body")) {
            final DropCheckConstraintChange dropConstraintChange = new DropCheckConstraintChange();
            dropConstraintChange.setTableName(checkConstraint.getTable().getName());
            // Catalog and schema are set only when the output control asks for them; otherwise
            // they stay unset and the change carries just the table and constraint names.
            if (outputControl.getIncludeCatalog()) {
                dropConstraintChange.setCatalogName(checkConstraint.getTable().getSchema().getCatalogName());
            }
            if (outputControl.getIncludeSchema()) {
                dropConstraintChange.setSchemaName(checkConstraint.getTable().getSchema().getName());
            }
            dropConstraintChange.setConstraintName(checkConstraint.getName());

            final AddCheckConstraintChange addNewConstraintChange = new AddCheckConstraintChange();
            addNewConstraintChange.setTableName(checkConstraint.getTable().getName());
            if (outputControl.getIncludeCatalog()) {
                addNewConstraintChange.setCatalogName(checkConstraint.getTable().getSchema().getCatalogName());
            }
            if (outputControl.getIncludeSchema()) {
                addNewConstraintChange.setSchemaName(checkConstraint.getTable().getSchema().getName());
            }
            addNewConstraintChange.setConstraintName(checkConstraint.getName());
            // The recreated constraint carries the changed object's disabled flag.
            addNewConstraintChange.setDisabled(checkConstraint.isDisabled());
            // The new body is taken from the reference side of the body difference.
            addNewConstraintChange.setConstraintBody((String) differences.getDifference("body").getReferenceValue());
            
            returnList.add(dropConstraintChange);
            returnList.add(addNewConstraintChange);
        }
        
        // This is checked independently of the body, so a constraint whose body and state both
        // changed gets the re-add followed by an explicit enable or disable.
        if (differences.isDifferent("disabled")) {
        	// The branch follows the changed object's own flag: true emits a disable change, false
        	// emits an enable change.
        	if (((CheckConstraint) changedObject).isDisabled()) {
        		final DisableCheckConstraintChange disableConstraintChange = new DisableCheckConstraintChange();
        		disableConstraintChange.setConstraintName(changedObject.getName());
        		disableConstraintChange.setTableName(checkConstraint.getTable().getName());
        		if (outputControl.getIncludeCatalog()) {
        			// For a CheckConstraint, getSchema resolves through the table, so this is the
        			// same schema used by the drop and add above.
        			disableConstraintChange.setCatalogName(changedObject.getSchema().getCatalogName());
                }
        		if (outputControl.getIncludeSchema()) {
        			disableConstraintChange.setSchemaName(changedObject.getSchema().getName());
                }
        		returnList.add(disableConstraintChange);
        	} else {
        		final EnableCheckConstraintChange enableConstraintChange = new EnableCheckConstraintChange();
        		enableConstraintChange.setConstraintName(changedObject.getName());
        		enableConstraintChange.setTableName(checkConstraint.getTable().getName());
        		if (outputControl.getIncludeCatalog()) {
        			enableConstraintChange.setCatalogName(changedObject.getSchema().getCatalogName());
                }
        		if (outputControl.getIncludeSchema()) {
        			enableConstraintChange.setSchemaName(changedObject.getSchema().getName());
                }
        		returnList.add(enableConstraintChange);
        	}
        }
        
        return returnList.toArray(new Change[returnList.size()]);
    }
}
