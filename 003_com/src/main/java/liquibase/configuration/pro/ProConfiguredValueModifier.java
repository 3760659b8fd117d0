/*
 * Lets a provider plugin supply a configuration value, but only when the provided value,
 * lowercased, starts with the provider prefix followed by a comma. In that case override checks
 * two things and then hands the value to the subclass's internalOverride: the definition must not
 * be on the plugin's illegal-lookup list, and a Pro license must be present unless the definition
 * is marked unlicensed. Subclasses supply the prefix, the display name and the lookup itself.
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
import liquibase.util.CollectionUtil;
import liquibase.util.StringUtil;

public abstract class ProConfiguredValueModifier<DataType> implements ConfiguredValueModifier<DataType> {

    @Override
    public final void override(ConfiguredValue<DataType> object) {

        ProvidedValue finalValue = object.getProvidedValue();

        String finalValueString = null;
        if (finalValue != null && finalValue.getValue() != null) {
            finalValueString = finalValue.getValue().toString().toLowerCase();
        }

        // Example with prefix "vault": "VAULT,db/pass" lowercases to "vault,db/pass" and goes on,
        // while "myvault,x" or a bare "vault" returns here after a warning, and the value stays
        // unchanged.
        if (StringUtil.isEmpty(finalValueString) || !finalValueString.startsWith(getProviderPrefix() + ",")) {
            if (StringUtil.isNotEmpty(finalValueString) && finalValueString.contains(getProviderPrefix())) {
                Scope.getCurrentScope().getLog(getClass()).warning("The property " + object.getProvidedValue().getRequestedKey() + " contains the keyword " + getProviderPrefix() + " but the plugin is not being used to decrypt this value.");
            }
            return;
        }
        ConfigurationDefinition<?> config = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class).getRegisteredDefinition(object.getProvidedValue().getRequestedKey());

        // createIfNull lets a subclass return null from getIllegalLookupConfigs. The registered
        // definition, found by the requested key, is matched against that list.
        if (CollectionUtil.createIfNull(getIllegalLookupConfigs()).contains(config)) {
            throw new IllegalArgumentException("It is not possible to lookup the value for " + object.getProvidedValue().getActualKey() + " using the " + getName() + " plugin. Try setting the value for this configuration value using another mechanism, like environment variables.");
        }

        UnlicensedVariableFactory unlicensedVariableFactory = Scope.getCurrentScope().getSingleton(UnlicensedVariableFactory.class);
        // The license is checked only for definitions that UnlicensedVariableFactory does not
        // report as unlicensed.
        if (!unlicensedVariableFactory.isUnlicensed(config)
                && !LicenseServiceUtils.isProLicenseValid()) {
            throw new IllegalArgumentException("Pro License Key required for " + getName() + " extension");
        }

        internalOverride(object);
    }

    public abstract void internalOverride(ConfiguredValue<DataType> object);

    public abstract String getName();

    public abstract String getProviderPrefix();

    public List<ConfigurationDefinition<?>> getIllegalLookupConfigs() {
        return Collections.emptyList();
    }

    @Override
    public int getOrder() {
        // Every subclass gets this order unless it overrides it; compare with the
        // Integer.MIN_VALUE order used by the vault JAR check.
        return 100;
    }
}
