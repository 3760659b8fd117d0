/*
 * Extends the host's JSON snapshot parser with one step. That step logs a single warning listing
 * the references a restored snapshot could not resolve, and shows each one with its object name
 * when that name is known.
 */
package com.dradedex.liquibase.ext.parser;

import com.dradedex.liquibase.ext.snapshot.ProRestoredDatabaseSnapshot;

import java.util.Map;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.parser.core.json.JsonSnapshotParser;

/**
 * The host's JSON snapshot parser, with a warning for references that the file cannot resolve.
 */
public class ProJsonSnapshotParser extends JsonSnapshotParser {

    protected void handleUnresolvedReferences(ProRestoredDatabaseSnapshot snapshot, String path) {
        // No warning is logged when every reference resolved.
        if (snapshot.getUnresolvedReferences().isEmpty()) {
            return;
        }
        Map<String, String> names = snapshot.getSnapshotIdToNameMap();
        String references = snapshot.getUnresolvedReferences().stream()
                .map(reference -> {
                    // The id looked up is the text after the first '#'. When there is no '#',
                    // indexOf gives -1 and +1 gives 0, so the whole reference is used. For
                    // example, "table#42" looks up "42" and prints "table#42 (ORDERS)".
                    String name = names == null ? null : names.get(reference.substring(reference.indexOf('#') + 1));
                    return name == null ? reference : String.format("%s (%s)", reference, name);
                })
                .collect(Collectors.joining(", "));
        Scope.getCurrentScope().getLog(getClass()).warning(String.format(
                "Snapshot %s refers to objects it does not hold: %s. The objects that refer to them are left out of the snapshot.", path, references));
    }
}
