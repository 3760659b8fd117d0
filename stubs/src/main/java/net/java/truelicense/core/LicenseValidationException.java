/*
 * STAND-IN for the TrueLicense library (net.java.truelicense.core), which no registry serves.
 * Only the members this project calls. See README, "Stand-ins".
 */
package net.java.truelicense.core;

/** A license key was read but is not valid. */
public class LicenseValidationException extends LicenseManagementException {
    public LicenseValidationException(String message) {
        super(message);
    }
}
