/*
 * Keeps MDC values per thread in two stores: one map per scope id and one map that ignores scopes.
 * Puts default to removeWhenScopeExits true, which writes into the current scope's map; puts with
 * false go to the scope-ignorant map. Every public put overload funnels into the private put.
 * getAll merges the maps along the current scope chain from the outermost ancestor inward, then
 * adds the scope-ignorant map. Nearer scopes therefore override outer ones, and scope-ignorant
 * values override all.
 */
package com.dradedex.liquibase.ext.logging.structured;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.license.LicenseServiceUtils;
import liquibase.logging.mdc.CustomMdcObject;
import liquibase.logging.mdc.MdcManager;
import liquibase.logging.mdc.MdcObject;

/**
 * MDC manager that keeps values per scope, merged from the outermost scope down to the current one,
 * plus values that are kept regardless of scope.
 */
public class StructuredMdcManager implements MdcManager {


    /**
     * ThreadLocal, so each thread has its own stores, and values put on one thread are never seen
     * by getAll on another.
     */
    private static final ThreadLocal<Map<String, Map<String, Object>>> mdc = ThreadLocal.withInitial(LinkedHashMap::new);
    private static final ThreadLocal<Map<String, Object>> scopeIgnorantMdc = ThreadLocal.withInitial(LinkedHashMap::new);

    @Override
    public MdcObject put(String key, String value) {
        return put(key, (Object) value, true);
    }

    public MdcObject put(String key, String value, boolean removeWhenScopeExits) {
        return put(key, (Object) value, removeWhenScopeExits);
    }

    public MdcObject put(String key, Map<String, Object> values) {
        return put(key, (Object) values, true);
    }

    public MdcObject put(String key, Map<String, Object> values, boolean removeWhenScopeExits) {
        return put(key, (Object) values, removeWhenScopeExits);
    }

    @Override
    public MdcObject put(String key, List<? extends CustomMdcObject> values) {
        return put(key, values, true);
    }

    public MdcObject put(String key, CustomMdcObject customMdcObject) {
        return put(key, (Object) customMdcObject, true);
    }

    public MdcObject put(String key, CustomMdcObject customMdcObject, boolean removeWhenScopeExits) {
        return put(key, (Object) customMdcObject, removeWhenScopeExits);
    }


    private MdcObject put(String key, Object object, boolean removeWhenScopeExits) {
        if (removeWhenScopeExits) {
            Map<String, Object> scopeMdc = getMdcForScope(Scope.getCurrentScope().getScopeId());
            scopeMdc.put(key, object);
        } else {
            scopeIgnorantMdc.get().put(key, object);
        }

        return new MdcObject(key, object);
    }

    private Map<String, Object> getMdcForScope(String scopeId) {
        // Creates an empty map for an unseen scope id, so getAll also leaves empty entries for
        // every ancestor it visits.
        return mdc.get().computeIfAbsent(scopeId, k -> new HashMap<>());
    }

    /**
     * Removes only from the current scope and the scope-ignorant map; a value put in an ancestor
     * scope stays visible through getAll.
     */
    public void remove(String key) {
        getMdcForScope(Scope.getCurrentScope().getScopeId()).remove(key);
        scopeIgnorantMdc.get().remove(key);
    }

    @Override
    public void clear() {
        // Removing the thread-local values makes the next access start from fresh empty maps.
        mdc.remove();
        scopeIgnorantMdc.remove();
    }

    public int getPriority() {
        if (LicenseServiceUtils.isProLicenseValid()) {
            return 10;
        } else {
            return -1;
        }
    }

    @Override
    public Map<String, Object> getAll() {
        // Example: x=1 in the parent scope and x=2 in the current scope give x=2, and a
        // scope-ignorant x=3 would win over both. The result is an unmodifiable copy in no fixed
        // order.
        Map<String, Object> flattenedMdc = new HashMap<>();
        List<String> scopeIds = getAllScopeIds();
        for (String scopeId : scopeIds) {
            Map<String, Object> mdcForScope = getMdcForScope(scopeId);
            flattenedMdc.putAll(mdcForScope);
        }

        flattenedMdc.putAll(scopeIgnorantMdc.get());
        return Collections.unmodifiableMap(flattenedMdc);
    }

    private List<String> getAllScopeIds() {
        List<String> scopeIds = new ArrayList<>();

        Scope scope = Scope.getCurrentScope();

        // Since these need to to be combined appropriate (the lowest sub scope takes precedence over upstream scopes), the order is important
        // add individually.
        scopeIds.add(scope.getScopeId());

        Scope parent = scope.getParent();
        while (parent != null) {
            // Inserting each parent at index 0 orders the list root first and current scope last,
            // which getAll relies on for precedence.
            scopeIds.add(0, parent.getScopeId());
            parent = parent.getParent();
        }

        return scopeIds;
    }

}
