/*
 * Reports a missing vault extension when a configured value names a vault provider, and never
 * changes the value itself. The value is lowercased and compared against three provider prefixes.
 * When one matches and that provider's class cannot be loaded, one severe log entry and one UI
 * error are sent. Each provider reports only once, because its flag sits in the static PROVIDERS
 * list that all instances share.
 */
package liquibase.configuration.pro;

import java.util.Arrays;
import java.util.List;

import liquibase.Scope;
import liquibase.configuration.ConfiguredValue;
import liquibase.configuration.ConfiguredValueModifier;
import liquibase.configuration.ProvidedValue;
import liquibase.util.StringUtil;

public class SecretsVaultJarExistenceCheck<DataType> implements ConfiguredValueModifier<DataType> {

    private static final List<Provider> PROVIDERS = Arrays.asList(
            new Provider("hashicorp", "org.liquibase.ext.vaults.hashicorp.HashiCorpValueModifier",
                    "HashiCorp Vault"),
            new Provider("aws-secrets", "org.liquibase.ext.secrets.aws.AWSSecretsValueModifier",
                    "AWS Secrets Manager"),
            new Provider("aws-ssm", "org.liquibase.ext.secrets.aws.AWSSystemManagerValueModifier",
                    "AWS Systems Manager")
    );

    @Override
    public int getOrder() {
        // The smallest int, so no other modifier can report a lower order.
        return Integer.MIN_VALUE;
    }

    @Override
    public void override(ConfiguredValue<DataType> object) {
        ProvidedValue finalValue = object.getProvidedValue();

        String finalValueString = null;

        if (finalValue != null && finalValue.getValue() != null) {
            // Lowercasing lets a value such as "HashiCorp,secret/path" match the lowercase
            // "hashicorp" prefix.
            finalValueString = finalValue.getValue().toString().toLowerCase();
        }

        if (StringUtil.isNotEmpty(finalValueString)) {
            for (Provider provider : PROVIDERS) {
                // Each provider is checked on its own, so a value that matches no prefix does
                // nothing.
                provider.checkForJar(finalValueString);
            }
        }
    }

    private static class Provider {
        private final String providerPrefix;
        private final String className;
        private final String displayName;
        /**
         * Set after the first report so repeated lookups of matching values do not repeat the
         * message.
         */
        private boolean errorMessagePrinted = false;

        private Provider(String providerPrefix, String className, String displayName) {
            this.providerPrefix = providerPrefix;
            this.className = className;
            this.displayName = displayName;
        }

        public String getProviderPrefix() {
            return providerPrefix;
        }

        public String getClassName() {
            return this.className;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public void checkForJar(String finalValueString) {
            // The prefix has no trailing comma, so "aws-secrets,db/pw" and "aws-secretsx" both
            // match aws-secrets. Neither matches aws-ssm. The class lookup runs only after the
            // prefix matches.
            if (!errorMessagePrinted && finalValueString.startsWith(this.getProviderPrefix()) && !isClassExists()) {
                String msg = "The " + getDisplayName() + " extension JAR is not available on the classpath.";
                Scope.getCurrentScope().getLog(getClass()).severe(msg);
                Scope.getCurrentScope().getUI().sendErrorMessage(msg);
                this.errorMessagePrinted = true;
            }
        }

        public boolean isClassExists() {
            try {
                // Only ClassNotFoundException is turned into false. Any class that loads counts as
                // present.
                Class.forName(getClassName());
                return true;
            } catch (ClassNotFoundException ignored) {
                return false;
            }
        }
    }
}
