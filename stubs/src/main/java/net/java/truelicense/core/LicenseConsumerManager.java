/*
 * STAND-IN for the TrueLicense library (net.java.truelicense.core), which no registry serves.
 * Only the members this project calls. See README, "Stand-ins".
 * This manager refuses every key: install, verify, view and uninstall always throw, so every
 * license check answers "not licensed".
 */
package net.java.truelicense.core;

import net.java.truelicense.core.io.Source;

/** Installs and checks the license for one subject. */
public class LicenseConsumerManager {

    private final String subject;

    public LicenseConsumerManager(String subject) {
        this.subject = subject;
    }

    public void install(Source source) throws LicenseManagementException {
        throw new LicenseValidationException("Invalid license key for subject '" + subject + "'");
    }

    public License view() throws LicenseManagementException {
        throw new LicenseManagementException("No license installed for subject '" + subject + "'");
    }

    public void verify() throws LicenseManagementException {
        throw new LicenseManagementException("No license installed for subject '" + subject + "'");
    }

    public void uninstall() throws LicenseManagementException {
        throw new LicenseManagementException("No license installed for subject '" + subject + "'");
    }
}
