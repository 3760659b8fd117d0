/*
 * Looks at each non-empty configured value, lowercased, and checks it against a fixed table of
 * secret-vault prefixes. When a value starts with a provider's prefix and that provider's
 * extension class cannot be loaded, an error is logged and sent to the UI. The value is never
 * altered. With order Integer.MIN_VALUE, this modifier has the lowest order value of any that can
 * be set in an int.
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

    /**
     * The table is static, so the errorMessagePrinted flags are shared by every instance. Once a
     * provider has reported, it stays silent for all later values while this class remains loaded.
     */
    private static final List<Provider> PROVIDERS = Arrays.asList(
        new Provider(
                "hashicorp",
                "org.liquibase.ext.vaults.hashicorp.HashiCorpValueModifier",
                "HashiCorp Vault"
        ),
        new Provider(
                "aws-secrets",
                "org.liquibase.ext.secrets.aws.AWSSecretsValueModifier",
                "AWS Secrets Manager"
        ),
        new Provider(
                "aws-ssm",
                "org.liquibase.ext.secrets.aws.AWSSystemManagerValueModifier",
                "AWS Systems Manager"
        )
    );

    @Override
    public int getOrder() {
        return Integer.MIN_VALUE;
    }


    @Override
    public void override(final ConfiguredValue<DataType> object) {
        ProvidedValue finalValue = object.getProvidedValue();

        String finalValueString = null;
        if (finalValue != null && finalValue.getValue() != null) {
            finalValueString = finalValue.getValue().toString().toLowerCase();
        }

        // Null and empty values are skipped. Otherwise every provider is checked. Prefixes are
        // matched without a trailing comma, so "hashicorpx" would still match the hashicorp entry.
        if (StringUtil.isNotEmpty(finalValueString)) {
            for (Provider provider : PROVIDERS) {
                provider.checkForJar(finalValueString);
            }
        }
    }

    private static class Provider {

        private final String providerPrefix;
        private final String className;
        private final String displayName;

        /**
         * Set after the first report so that repeated lookups do not repeat the message.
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
            return className;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void checkForJar(String finalValueString) {

            // isClassExists is evaluated last, so the class is loaded only when the prefix matches
            // and nothing has been printed yet.
            if (!errorMessagePrinted && finalValueString.startsWith(getProviderPrefix()) && !isClassExists()) {
                String msg = "The " + getDisplayName() + " extension JAR is not available on the classpath.";

                Scope.getCurrentScope().getLog(getClass()).severe(msg);
                // The message goes to both the log and the UI error channel.
                Scope.getCurrentScope().getUI().sendErrorMessage(msg);
                errorMessagePrinted = true;
            }

        }

        public boolean isClassExists() {
            try {
                // Class.forName both loads and initializes the class. Only ClassNotFoundException
                // is turned into false, and other errors propagate.
                Class.forName(getClassName());
                return true;
            } catch (ClassNotFoundException ignored) {
                return false;
            }
        }
    }
}
