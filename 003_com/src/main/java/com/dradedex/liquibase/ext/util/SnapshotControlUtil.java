/*
 * Builds Liquibase SnapshotControl objects from a user's type filter string, and supplies the type
 * lists shown to users. createSnapshotControl passes the string through determineTypesToSnapshot,
 * which parses it and adds the types that constraints depend on. It then logs the resulting filter
 * and wraps it with the database. getStandardTypes and getAvailableTypes only produce display text
 * and share no state with the snapshot path.
 */
package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.command.ProReferenceSnapshotCommandStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.command.core.DiffCommandStep;
import liquibase.database.Database;
import liquibase.snapshot.SnapshotControl;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.DatabaseObjectFactory;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.UniqueConstraint;
import liquibase.util.StringUtil;

public class SnapshotControlUtil {
    public static SnapshotControl createSnapshotControl(Database database, String typesString) {
        Class<? extends DatabaseObject>[] types = determineTypesToSnapshot(typesString);
        // Null types mean no filter: SnapshotControl then takes the standard types.
        if (types != null) {
            // Logs simple names, e.g. Running snapshot with filters: Table,Index,Column.
            List<String> finalList = Arrays.stream(types).map(Class::getSimpleName).collect(Collectors.toList());
            Scope.getCurrentScope().getLog(ProReferenceSnapshotCommandStep.class).info(String.format("Running snapshot with filters: %s", StringUtil.join(finalList, ",")));
        }
        return new SnapshotControl(database, types);
    }

    public static String getStandardTypes() {
        Set<Class<? extends DatabaseObject>> standardTypes = DatabaseObjectFactory.getInstance().getStandardTypes();

        List<String> typesList = new ArrayList<>();

        standardTypes.forEach(
            type -> {
                // Keeps the text after the last dot of the fully qualified name. The names are
                // then sorted alphabetically and joined with a comma and space, e.g. Column,
                // Index, Table.
                String[] parts = type.getName().split("\\.");
                String name = parts[parts.length - 1];
                    typesList.add(name);
            }
        );

        StringBuilder builder = new StringBuilder();
        Collections.sort(typesList);
        typesList.forEach(
                name -> {
                    if (builder.length() == 0) {
                        builder.append(name);
                    } else {
                        builder.append(", ");
                        builder.append(name);
                    }
                }
        );

        return builder.toString();
    }

    public static String getAvailableTypes() {
        // This is a fixed list, not derived from DatabaseObjectFactory, so it has to be edited
        // here when the offered types change.
        return "Catalog, CheckConstraint, Column, DatabasePackage, DatabasePackageBody, ForeignKey, Function, Index, PrimaryKey, Schema, Sequence, StoredProcedure, Synonym, Table, Trigger, UniqueConstraint, View";
    }

    private static Class<? extends DatabaseObject>[] determineTypesToSnapshot(String typesString) {
        if (typesString == null) {
            return null;
        }

        //ensure that if primary key, or foreign key, or unique constraint are specified, then index and column types are
        //added as needed.
        Class<? extends DatabaseObject>[] types = DiffCommandStep.parseSnapshotTypes(new String[] { typesString });
        boolean foundOthers = false;
        boolean foundIndexClass = false;
        boolean foundColumnClass = false;

        for (Class<? extends DatabaseObject> type : types) {
            // isAssignableFrom is true when the requested type is the named class or one of its
            // supertypes, so a broad type such as DatabaseObject also sets these flags.
            if (type.isAssignableFrom(PrimaryKey.class) || type.isAssignableFrom(ForeignKey.class) || type.isAssignableFrom(UniqueConstraint.class)) {
                foundOthers  = true;
            }
            if (type.isAssignableFrom(Index.class)) {
                foundIndexClass = true;
            }
            if (type.isAssignableFrom(Column.class)) {
                foundColumnClass = true;
            }
        }
        // Example: primaryKey parses to [PrimaryKey]. Neither Index nor Column is present, so both
        // are added, giving [PrimaryKey, Index, Column].
        if (foundOthers) {
            Class<? extends DatabaseObject>[] newTypes = new Class[types.length+1];
            List<Class<? extends DatabaseObject>> list = new ArrayList<>(Arrays.asList(types));

            if (!foundIndexClass) {
                list.add(Index.class);
                Scope.getCurrentScope().getLog(ProReferenceSnapshotCommandStep.class).fine("Added Index to the types list");
            }

            if (!foundColumnClass) {
                list.add(Column.class);
                Scope.getCurrentScope().getLog(ProReferenceSnapshotCommandStep.class).fine("Added Column to the types list");
            }

            // The array is rebuilt only if something was added. toArray allocates a larger array
            // when two types were added, since newTypes has just one extra slot.
            if (list.size() > types.length) {
                types = list.toArray(newTypes);
            }
        } else if (foundIndexClass && !foundColumnClass) {
            Class<? extends DatabaseObject>[] newTypes = new Class[types.length+1];
            List<Class<? extends DatabaseObject>> list = new ArrayList<>(Arrays.asList(types));

            list.add(Column.class); // add Column
            Scope.getCurrentScope().getLog(ProReferenceSnapshotCommandStep.class).fine("Added Column to the types list");
            types = list.toArray(newTypes);
        }
        return types;
    }
}
