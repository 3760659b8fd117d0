/*
 * Fills a DiffResult with hand-built synonyms, one missing, one unexpected and one changed, and
 * turns it into change sets with DiffToChangeLog. It then checks which create and drop synonym
 * changes come out, and in what order.
 */
package com.dradedex.liquibase.ext.appdba.synonym;

import static com.dradedex.liquibase.ext.appdba.StandInClients.offline;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dradedex.liquibase.ext.appdba.synonym.change.CreateSynonymChange;
import com.dradedex.liquibase.ext.appdba.synonym.change.DropSynonymChange;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.snapshot.EmptyDatabaseSnapshot;
import org.junit.jupiter.api.Test;

class SynonymDiffTest {

    /**
     * Private synonym in schema APP with its object schema set from HR; only the synonym name and
     * the target object vary between calls, so any difference comes from those two.
     */
    private static Synonym synonym(String name, String objectName) {
        return new Synonym(null, "APP", name).setPrivate(true).setObjectName(objectName).setObjectSchema(null, "HR");
    }

    @Test
    void missingChangedAndUnexpectedSynonymsBecomeCreateAndDropChanges() throws Exception {
        Database db = offline("offline:oracle");
        // the snapshot of synonyms is licensed: the diff is fed the objects the snapshot would build
        assertEquals(-1, new SynonymSnapshotGenerator().getPriority(Synonym.class, db));
        CompareControl compareControl = new CompareControl(Set.of(Synonym.class));
        // Both snapshots are empty, so only the objects added below take part in the diff.
        DiffResult diff = new DiffResult(new EmptyDatabaseSnapshot(db), new EmptyDatabaseSnapshot(db), compareControl);
        diff.addMissingObject(synonym("APPDBA_NEW", "EMPLOYEES"));
        diff.addUnexpectedObject(synonym("APPDBA_OLD", "EMPLOYEES"));
        Synonym reference = synonym("APPDBA_MOVED", "EMPLOYEES");
        // The reference synonym points at EMPLOYEES and the compared one at STAFF, so
        // findDifferences reports a changed target object under the same name.
        diff.addChangedObject(reference, DatabaseObjectComparatorFactory.getInstance()
                .findDifferences(reference, synonym("APPDBA_MOVED", "STAFF"), db, compareControl));

        List<String> changes = new ArrayList<>();
        // Each change is turned into a label so the whole output can be compared as one list; any
        // change that is not a create is cast to DropSynonymChange.
        for (ChangeSet changeSet : new DiffToChangeLog(diff, new DiffOutputControl(false, false, false, null)).generateChangeSets()) {
            for (Change change : changeSet.getChanges()) {
                changes.add(change instanceof CreateSynonymChange
                        ? "create " + ((CreateSynonymChange) change).getSynonymName() + " for " + ((CreateSynonymChange) change).getObjectName()
                        : "drop " + ((DropSynonymChange) change).getSynonymName());
            }
        }
        // The changed synonym comes out as a drop followed by a create pointing at the reference's
        // target, after the missing and unexpected synonyms.
        assertEquals(List.of("create APPDBA_NEW for EMPLOYEES", "drop APPDBA_OLD", "drop APPDBA_MOVED", "create APPDBA_MOVED for EMPLOYEES"),
                changes);
    }
}
