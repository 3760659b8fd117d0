/*
 * STAND-IN for the TrueLicense library (net.java.truelicense.core), which no registry serves.
 * Only the members this project calls. See README, "Stand-ins". The stand-in manager never
 * hands one out.
 */
package net.java.truelicense.core;

import javax.security.auth.x500.X500Principal;
import java.util.Date;

/** The content of an installed license. */
public interface License {
    X500Principal getHolder();

    Date getNotAfter();

    Date getIssued();

    String getSubject();

    String getInfo();
}
