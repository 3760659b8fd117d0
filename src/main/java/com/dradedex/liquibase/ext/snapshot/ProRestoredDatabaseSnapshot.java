/*
 * Rebuilds a snapshot from objects that were loaded separately and whose references are still
 * "type#snapshotId" strings. resolveReferencesAndPopulate does the work in two passes. The first
 * pass rewrites attributes across allObjects and collects, by identity, the objects whose
 * references could not be resolved. The second pass copies the rest of objects and
 * referencedObjects into the two collections the superclass keeps. Unresolved reference strings
 * build up in a set across calls.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.RestoredDatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.util.ObjectUtil;

/**
 * A snapshot read from a file whose objects were loaded one by one: the references between them
 * ("type#snapshotId" texts) are resolved here, and the objects added to the snapshot.
 */
public class ProRestoredDatabaseSnapshot extends RestoredDatabaseSnapshot {

    /**
     * Needs a dotted class name, then '#', then non-blank text.
     * "liquibase.structure.core.Table#a1" matches; "Table#a1" does not, because it has no package
     * part.
     */
    private static final Pattern REFERENCE_PATTERN = Pattern.compile("^(?:[A-Za-z_$][\\w$]*\\.)+[A-Za-z_$][\\w$]*#\\S+$");

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private Map<String, String> snapshotIdToNameMap;
    /**
     * Insertion-ordered and duplicate-free: a reference missed many times is listed once, at its
     * first miss. It is never cleared.
     */
    private final Set<String> unresolvedReferences = new LinkedHashSet<>();

    public ProRestoredDatabaseSnapshot(Database database) throws DatabaseException, InvalidExampleException {
        super(database);
    }

    public void setSnapshotIdToNameMap(Map<String, String> snapshotIdToNameMap) {
        this.snapshotIdToNameMap = snapshotIdToNameMap;
    }

    public Map<String, String> getSnapshotIdToNameMap() {
        return snapshotIdToNameMap;
    }

    /**
     * The references that named no object of the file; the objects holding them are left out.
     */
    public Set<String> getUnresolvedReferences() {
        return unresolvedReferences;
    }

    /**
     * allObjects must hold every object that can be referred to, keyed by its reference string,
     * because lookup is an exact key match. Objects only in objects or referencedObjects are still
     * added, but their own attributes are not rewritten.
     */
    public void resolveReferencesAndPopulate(Map<String, DatabaseObject> objects,
                                             Map<String, DatabaseObject> referencedObjects,
                                             Map<String, DatabaseObject> allObjects) {
        // Membership is tested by identity, so two distinct objects that compare equal are still
        // told apart.
        Set<DatabaseObject> incomplete = Collections.newSetFromMap(new IdentityHashMap<>());
        for (DatabaseObject object : allObjects.values()) {
            // The attribute names are copied first because setProperty and setAttribute below can
            // change the object's attribute set during the loop.
            for (String attribute : new ArrayList<>(object.getAttributes())) {
                Object value = object.getAttribute(attribute, Object.class);
                Object newValue = value;
                boolean unresolved = false;
                if (value instanceof String) {
                    DatabaseObject resolved = resolve((String) value, allObjects);
                    unresolved = resolved == null && isReference((String) value);
                    newValue = resolved != null ? resolved : value;
                } else if (value instanceof Collection && !((Collection<?>) value).isEmpty()) {
                    List<Object> resolvedList = new ArrayList<>();
                    for (Object element : (Collection<?>) value) {
                        DatabaseObject resolved = element instanceof String ? resolve((String) element, allObjects) : null;
                        unresolved |= resolved == null && element instanceof String && isReference((String) element);
                        resolvedList.add(resolved != null ? resolved : element);
                    }
                    newValue = resolvedList;
                }
                // Loading sets attributes only; the setters also fill the fields that some
                // getters read (e.g. Relation.getName()), so every attribute with a property
                // goes through its setter. A reference left unresolved stays a plain attribute, and
                // its object stays out of the snapshot.
                if (unresolved) {
                    // Only this object is held back. Objects that reference it still resolve to it
                    // and are still added.
                    incomplete.add(object);
                }
                if (!unresolved && ObjectUtil.hasProperty(object, attribute)) {
                    // A String property given byte[] data is decoded as UTF-8 first, because
                    // setProperty would not accept a byte array for it.
                    if (newValue instanceof byte[] && String.class.equals(ObjectUtil.getPropertyType(object, attribute))) {
                        newValue = new String((byte[]) newValue, StandardCharsets.UTF_8);
                    }
                    ObjectUtil.setProperty(object, attribute, newValue);
                } else if (newValue != value) {
                    object.setAttribute(attribute, newValue);
                }
            }
        }
        // Reads the superclass's collection by its field name, so new objects are added into the
        // snapshot's own state.
        DatabaseObjectCollection found = (DatabaseObjectCollection) getSerializableFieldValue("objects");
        for (DatabaseObject object : objects.values()) {
            if (!incomplete.contains(object)) {
                found.add(object);
            }
        }
        DatabaseObjectCollection referenced = (DatabaseObjectCollection) getSerializableFieldValue("referencedObjects");
        for (DatabaseObject object : referencedObjects.values()) {
            if (!incomplete.contains(object)) {
                referenced.add(object);
            }
        }
    }

    private DatabaseObject resolve(String value, Map<String, DatabaseObject> allObjects) {
        DatabaseObject resolved = allObjects.get(value);
        // A plain string that misses is not recorded; only text that passes isReference is.
        if (resolved == null && isReference(value)) {
            unresolvedReferences.add(value);
        }
        return resolved;
    }

    private static boolean isReference(String value) {
        // "java.lang.String#x" matches the pattern but is rejected, because String is not a
        // DatabaseObject.
        return REFERENCE_PATTERN.matcher(value).matches() && isDatabaseObjectType(value.substring(0, value.indexOf('#')));
    }

    private static boolean isDatabaseObjectType(String className) {
        try {
            // Class.forName loads the named class, and initializes it when it is found.
            return DatabaseObject.class.isAssignableFrom(Class.forName(className));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
