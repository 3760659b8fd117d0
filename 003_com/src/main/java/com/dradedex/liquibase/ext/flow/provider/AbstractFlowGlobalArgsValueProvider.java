package com.dradedex.liquibase.ext.flow.provider;

import java.util.Collections;
import java.util.Map;

import liquibase.configuration.AbstractMapConfigurationValueProvider;
import liquibase.util.StringUtil;

/**
 * Supplies the globalArgs of a flow file stage or action as Liquibase configuration values while
 * it is registered. Keys may be given with or without the "liquibase." or "liquibase.command."
 * prefix, as in a defaults file.
 */
public abstract class AbstractFlowGlobalArgsValueProvider extends AbstractMapConfigurationValueProvider {

    private Map<String, Object> globalArgs;

    protected AbstractFlowGlobalArgsValueProvider(Map<String, Object> globalArgs) {
        this.globalArgs = globalArgs;
    }

    @Override
    protected Map<?, ?> getMap() {
        return globalArgs == null ? Collections.emptyMap() : globalArgs;
    }

    protected void clearMap() {
        this.globalArgs = null;
    }

    @Override
    protected boolean keyMatches(String wantedKey, String storedKey) {
        if (super.keyMatches(wantedKey, storedKey)) {
            return true;
        }
        return wantedKey.replaceFirst("^liquibase\\.", "").equalsIgnoreCase(StringUtil.toCamelCase(storedKey))
                || wantedKey.replaceFirst("^liquibase\\.command\\.", "").equalsIgnoreCase(StringUtil.toCamelCase(storedKey));
    }
}
