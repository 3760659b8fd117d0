/*
 * Generates changelog changes for sequences that differ between two databases during a diff. When
 * the extension's configuration asks for it and the start value differs, the sequence is replaced
 * by a drop followed by a full create; every other difference is handed to the standard sequence
 * generator this class extends.
 */
package com.dradedex.liquibase.ext.appdba.sequence;

import com.dradedex.liquibase.ext.appdba.config.AppDBAConfiguration;

import liquibase.change.Change;
import liquibase.change.core.CreateSequenceChange;
import liquibase.change.core.DropSequenceChange;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.core.ChangedSequenceChangeGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Sequence;

public class ChangedSequenceChangeGeneratorAppDBA extends ChangedSequenceChangeGenerator {

  @Override
  public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
    // 101 for Sequence and its subtypes lets this generator win over lower-priority sequence
    // generators; -1 declines every other object type.
    return Sequence.class.isAssignableFrom(objectType) ? 101 : -1;
  }

  @Override
  public Class<? extends DatabaseObject>[] runBeforeTypes() {
    // Null means no ordering constraint relative to other object types; runAfterTypes does the
    // same.
    return null;
  }

  @Override
  public Class<? extends DatabaseObject>[] runAfterTypes() {
    return null;
  }

  @Override
  public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences differences,
                             DiffOutputControl control, Database referenceDatabase, 
                             Database comparisonDatabase, ChangeGeneratorChain chain) {
    Sequence sequence = (Sequence) changedObject;

    boolean dropAndCreateForStartValueChanges = LiquibaseConfiguration
          .getInstance().getConfiguration(AppDBAConfiguration.class)
          .isDropAndRecreateSequencesForChangeInStartValue();

    // Only a start-value difference triggers the rebuild, and only with the setting on; a sequence
    // differing in, say, increment alone still takes the standard path.
    if (dropAndCreateForStartValueChanges
        && differences.isDifferent("startValue")) {
      return createDropAndCreateChanges(sequence, control);
    }

    return super.fixChanged(changedObject, differences, control, referenceDatabase, 
                            comparisonDatabase, chain);
  }

  protected Change[] createDropAndCreateChanges(Sequence sequence, DiffOutputControl control) {
    // The array order matters: the drop must run before the create, since both use the same
    // sequence name.
    Change[] changes = new Change[2];

    DropSequenceChange dropSequenceChange = new DropSequenceChange();
    // Catalog and schema are set only when the diff output control includes them, so the generated
    // changes otherwise use unqualified names.
    if (control.getIncludeCatalog()) {
      dropSequenceChange.setCatalogName(sequence.getSchema().getCatalogName());
    }
    if (control.getIncludeSchema()) {
      dropSequenceChange.setSchemaName(sequence.getSchema().getName());
    }
    dropSequenceChange.setSequenceName(sequence.getName());
    changes[0] = dropSequenceChange;

    CreateSequenceChange createSequenceChange = new CreateSequenceChange();
    if (control.getIncludeCatalog()) {
      createSequenceChange.setCatalogName(sequence.getSchema().getCatalogName());
    }
    if (control.getIncludeSchema()) {
      createSequenceChange.setSchemaName(sequence.getSchema().getName());
    }
    // Every attribute of the sequence is copied, so the recreated sequence carries the new start
    // value along with all the unchanged settings.
    createSequenceChange.setCycle(sequence.getWillCycle());
    createSequenceChange.setSequenceName(sequence.getName());
    createSequenceChange.setCacheSize(sequence.getCacheSize());
    createSequenceChange.setIncrementBy(sequence.getIncrementBy());
    createSequenceChange.setMaxValue(sequence.getMaxValue());
    createSequenceChange.setMinValue(sequence.getMinValue());
    createSequenceChange.setOrdered(sequence.getOrdered());
    createSequenceChange.setStartValue(sequence.getStartValue());
    createSequenceChange.setDataType(sequence.getDataType());
    changes[1] = createSequenceChange;

    return changes;
  }
}
