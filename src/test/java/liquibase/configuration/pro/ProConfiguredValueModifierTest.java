package liquibase.configuration.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.config.ExtendedLiquibaseCommandLineConfiguration;
import com.dradedex.liquibase.ext.config.LiquibaseLabsConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import liquibase.Scope;
import liquibase.configuration.ConfiguredValue;
import liquibase.configuration.ConfiguredValueModifierFactory;
import liquibase.ui.ConsoleUIService;

import org.junit.jupiter.api.Test;

class ProConfiguredValueModifierTest {

    /** A vault extension as the external jars would write it: resolves "logvault,<name>". */
    static class LogVault extends ProConfiguredValueModifier<Object> {
        @Override
        public void internalOverride(ConfiguredValue<Object> object) {
            object.override("resolved-" + object.getProvidedValue().getValue(), "logvault");
        }

        @Override
        public String getName() {
            return "logvault";
        }

        @Override
        public String getProviderPrefix() {
            return "logvault";
        }
    }

    @Test
    void onlyTheLicenseKeyIsLookedUpWithoutALicense() throws Exception {
        ConfiguredValueModifierFactory factory = Scope.getCurrentScope().getSingleton(ConfiguredValueModifierFactory.class);
        LogVault vault = new LogVault();
        factory.register(vault);
        try {
            // Kept in separate scopes, so the license service never sees the resolved key.
            assertEquals("resolved-logvault,key", Scope.child(Map.of("liquibase.licenseKey", "logvault,key"),
                    () -> LiquibaseLabsConfiguration.LICENSE_KEY.getCurrentValue()));
            Scope.child(Map.of("liquibase.customLogDataFile", "logvault,file"), () -> {
                IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                        () -> ExtendedLiquibaseCommandLineConfiguration.CUSTOM_LOG_DATA_FILE.getCurrentValue());
                assertEquals("Pro License Key required for logvault extension", refused.getMessage());
            });
        } finally {
            factory.unregister(vault);
        }
    }

    @Test
    void aVaultReferenceWithoutItsExtensionIsReported() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        ConsoleUIService ui = new ConsoleUIService();
        ui.setErrorStream(new PrintStream(err, true));
        Object value = Scope.child(Map.of(Scope.Attr.ui.name(), ui, "liquibase.customLogDataFile", "aws-ssm,/logging/file"),
                () -> ExtendedLiquibaseCommandLineConfiguration.CUSTOM_LOG_DATA_FILE.getCurrentValue());
        assertEquals("aws-ssm,/logging/file", value);
        assertTrue(err.toString().contains("The AWS Systems Manager extension JAR is not available on the classpath."), err.toString());
    }
}
