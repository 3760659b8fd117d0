/*
 * Base for modifiers that resolve a configuration value through a provider plugin named by a
 * prefix. The override method lowercases the provided value and acts only when it starts with the
 * subclass prefix plus a comma. It then rejects definitions returned by getIllegalLookupConfigs
 * and requires a valid Pro license unless UnlicensedVariableFactory marks the definition as
 * unlicensed. Only after these checks does it call internalOverride. A value that merely contains
 * the prefix elsewhere gets a logged warning instead of a lookup. Subclasses supply the name, the
 * prefix and the actual lookup.
 */
package liquibase.configuration.pro;

import java.util.Collections;
import java.util.List;

import liquibase.Scope;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfiguredValue;
import liquibase.configuration.ConfiguredValueModifier;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.configuration.ProvidedValue;
import liquibase.license.LicenseServiceUtils;

import org.apache.commons.lang3.StringUtils;

public abstract class ProConfiguredValueModifier<DataType> implements ConfiguredValueModifier<DataType> {

    @Override
    public final void override(ConfiguredValue<DataType> object) {
        ProvidedValue finalValue = object.getProvidedValue();

        String finalValueString = null;

        if (finalValue != null && finalValue.getValue() != null) {
            finalValueString = finalValue.getValue().toString().toLowerCase();
        }

        // A null provided value, a null raw value or an empty string all end here with the value
        // left unchanged.
        if (StringUtils.isEmpty(finalValueString)) {
            // null; nothing to do here
            return;
        }
        // The value is lowercased but the prefix is not, so only a lowercase prefix can match.
        // With prefix "vault", "vault,db/pw" proceeds, while "vault" alone or "vaultx,db" goes to
        // the warning path.
        String providerPrefix = getProviderPrefix() + ",";
        if (!finalValueString.startsWith(providerPrefix)) {
            warnIfMisusedPrefix(object, finalValueString);
            return;
        }

        // The definition is found by the requested key. If no definition is registered for that
        // key, it is null and passes the illegal-list check unless that list holds null.
        ConfigurationDefinition<?> config = getRegisteredDefinition(object);

        final List<ConfigurationDefinition<?>> illegalConfigs = getIllegalLookupConfigs();
        if (illegalConfigs != null && illegalConfigs.contains(config)) {
            throw new IllegalArgumentException("It is not possible to lookup the value for " +
                    object.getProvidedValue().getActualKey() + " using the " + getName() +
                    " plugin. Try setting the value for this configuration value using another " +
                    "mechanism, like environment variables.");
        }

        final UnlicensedVariableFactory unlicensedVariableFactory =
                Scope.getCurrentScope().getSingleton(UnlicensedVariableFactory.class);

        // Definitions marked unlicensed skip the license check entirely. All other definitions
        // need a valid Pro license.
        if (unlicensedVariableFactory.isUnlicensed(config)) {
            // continue
        } else if (!LicenseServiceUtils.isProLicenseValid()) {
            throw new IllegalArgumentException(getUnlicensedExceptionMessage());
        }
        internalOverride(object);
    }

    private void warnIfMisusedPrefix(ConfiguredValue<DataType> object, String finalValueString) {
        String providerPrefix = getProviderPrefix();
        // For example, "x vault,db" contains "vault" without starting with "vault,", so a warning
        // is logged and no lookup happens.
        if (StringUtils.isNotEmpty(finalValueString) && finalValueString.contains(providerPrefix)) {
            final List<ConfigurationDefinition<?>> illegalConfigs = getIllegalLookupConfigs();
            // Mirrors the illegal-config rule in override, so values that could never be looked up
            // here produce no warning.
            if (illegalConfigs != null && illegalConfigs.contains(getRegisteredDefinition(object))) {
                // no warning if this is an unpermitted lookup
                return;
            }
            Scope.getCurrentScope().getLog(getClass()).
                    warning("The property " + object.getProvidedValue().getRequestedKey()
                            + " contains the keyword " + providerPrefix
                            + " but the plugin is not being used to decrypt this value.");
        }
    }

    private ConfigurationDefinition<?> getRegisteredDefinition(ConfiguredValue<DataType> object) {
        return Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class).getRegisteredDefinition(object.getProvidedValue().getRequestedKey());
    }

    protected String getUnlicensedExceptionMessage() {
        return "Pro License Key required for " + getName() + " extension";
    }

    public abstract void internalOverride(ConfiguredValue<DataType> object);

    public abstract String getName();

    public abstract String getProviderPrefix();

    @SuppressWarnings("java:S4144")
    public List<ConfigurationDefinition<?>> getIllegalLookupConfigs() {
        return Collections.emptyList();
    }

    @Override
    public int getOrder() {
        // Higher than the jar existence check's Integer.MIN_VALUE.
        return 100;
    }
}
