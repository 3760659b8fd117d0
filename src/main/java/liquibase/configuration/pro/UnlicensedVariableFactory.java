package liquibase.configuration.pro;

import com.dradedex.liquibase.ext.config.LiquibaseLabsConfiguration;

import java.util.Collections;
import java.util.Set;

import liquibase.SingletonObject;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Tells which settings a ProConfiguredValueModifier may look up without a Pro license: the
 * license key itself, which has to be read before any license can be checked.
 */
public class UnlicensedVariableFactory implements SingletonObject {

    private final Set<ConfigurationDefinition<?>> unlicensed = Collections.singleton(LiquibaseLabsConfiguration.LICENSE_KEY);

    public boolean isUnlicensed(ConfigurationDefinition<?> definition) {
        return definition != null && unlicensed.contains(definition);
    }
}
