/*
 * STAND-IN for the TrueLicense library (net.java.truelicense.core), which no registry serves.
 * Only the members this project calls. See README, "Stand-ins".
 */
package net.java.truelicense.core;

/** A license could not be installed, verified or viewed. */
public class LicenseManagementException extends Exception {
    public LicenseManagementException(String message) {
        super(message);
    }
}
