package com.dradedex.liquibase.ext.flow.provider;

import java.util.Collections;
import java.util.Map;

import liquibase.Scope;
import liquibase.configuration.AbstractMapConfigurationValueProvider;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.util.StringUtil;

/**
 * Supplies the globalArgs of a flow file stage or action as Liquibase configuration values while
 * it is registered. Keys may be given with or without the "liquibase." or "liquibase.command."
 * prefix, as in a defaults file.
 */
public abstract class AbstractFlowGlobalArgsValueProvider extends AbstractMapConfigurationValueProvider {

    private final Map<String, Object> globalArgs;

    protected AbstractFlowGlobalArgsValueProvider(Map<String, Object> globalArgs) {
        this.globalArgs = globalArgs;
    }

    @Override
    protected Map<?, ?> getMap() {
        return globalArgs == null ? Collections.emptyMap() : globalArgs;
    }

    /**
     * The host keeps one provider per precedence and class, so a nested flow's provider takes a
     * precedence one above each provider of its type that its parent flows still have registered.
     */
    protected static int countRegistered(Class<?> providerType) {
        return (int) Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class).getProviders().stream()
                .filter(providerType::isInstance)
                .count();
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
