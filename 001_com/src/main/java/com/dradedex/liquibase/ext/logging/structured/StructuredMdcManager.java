/*
 * Stores MDC entries per thread in two ThreadLocal maps: one partitioned by Liquibase scope id,
 * and one for entries that ignore scope. Every public put overload funnels into the private put,
 * and removeWhenScopeExits picks which map receives the value. getAll merges the scope maps from
 * the root scope down to the current one, then the scope-ignorant map, so inner values override
 * outer ones.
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

public class StructuredMdcManager implements MdcManager {

    /**
     * The outer map is keyed by scope id; each inner map is created lazily by getMdcForScope.
     */
    private static final ThreadLocal<Map<String, Map<String, Object>>> mdc = ThreadLocal.withInitial(LinkedHashMap::new);
    private static final ThreadLocal<Map<String, Object>> scopeIgnorantMdc = ThreadLocal.withInitial(LinkedHashMap::new);

    @Override
    public MdcObject put(String key, String value) {
        return put(key, (Object) value, true);
    }

    @Override
    public MdcObject put(String key, String value, boolean removeWhenScopeExits) {
        return put(key, (Object) value, removeWhenScopeExits);
    }

    @Override
    public MdcObject put(String key, Map<String, Object> values) {
        return put(key, (Object) values, true);
    }

    @Override
    public MdcObject put(String key, Map<String, Object> values, boolean removeWhenScopeExits) {
        return put(key, (Object) values, removeWhenScopeExits);
    }

    @Override
    public MdcObject put(String key, List<? extends CustomMdcObject> values) {
        return put(key, values, true);
    }

    @Override
    public MdcObject put(String key, CustomMdcObject customMdcObject) {
        return put(key, (Object) customMdcObject, true);
    }

    @Override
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
        // Returns a new MdcObject wrapping the key and value that were just stored.
        return new MdcObject(key, object);
    }

    private Map<String, Object> getMdcForScope(String scopeId) {
        return mdc.get().computeIfAbsent(scopeId, k -> new HashMap<>());
    }

    @Override
    public void remove(String key) {
        // Only the current scope's entry and the scope-ignorant entry are removed, so the same key
        // set in a parent scope stays visible through getAll.
        getMdcForScope(Scope.getCurrentScope().getScopeId()).remove(key);
        scopeIgnorantMdc.get().remove(key);
    }

    @Override
    public void clear() {
        // Drops every scope's entries and the scope-ignorant entries for this thread only.
        mdc.remove();
        scopeIgnorantMdc.remove();
    }

    @Override
    public int getPriority() {
        if (LicenseServiceUtils.isProLicenseValid()) {
            return 10;
        } else {
            return -1;
        }
    }

    @Override
    public Map<String, Object> getAll() {
        Map<String, Object> flattenedMdc = new HashMap<>();
        // The list is ordered root first, so putAll lets inner scopes override outer ones, and the
        // scope-ignorant map, applied last, overrides all of them. For example, "x" set to "1" at
        // the root and "2" in the current scope yields "2".
        List<String> scopeIds = getAllScopeIds();
        for (String scopeId : scopeIds) {
            // Creates empty maps for ancestor scopes that have none.
            Map<String, Object> mdcForScope = getMdcForScope(scopeId);
            flattenedMdc.putAll(mdcForScope);
        }
        flattenedMdc.putAll(scopeIgnorantMdc.get());
        // A snapshot copy in a HashMap, so key order is not kept and later puts do not show in it.
        return Collections.unmodifiableMap(flattenedMdc);
    }

    private List<String> getAllScopeIds() {
        List<String> scopeIds = new ArrayList<>();
        Scope scope = Scope.getCurrentScope();
        scopeIds.add(scope.getScopeId());
        Scope parent = scope.getParent();
        while (parent != null) {
            // Inserting at index 0 builds the root-first order that getAll relies on.
            scopeIds.add(0, parent.getScopeId());
            parent = parent.getParent();
        }
        return scopeIds;
    }

}
