package liquibase.license.pro;

import net.java.truelicense.core.LicenseConsumerManager;

/**
 * Builds the license consumer manager for one license subject.
 */
public final class LicensingSchema {

    private LicensingSchema() {
    }

    public static LicenseConsumerManager manager(String subject) {
        return new LicenseConsumerManager(subject);
    }
}
