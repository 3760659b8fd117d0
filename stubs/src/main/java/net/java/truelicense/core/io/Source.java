/*
 * STAND-IN for the TrueLicense library (net.java.truelicense.core), which no registry serves.
 * Only the members this project calls. See README, "Stand-ins".
 */
package net.java.truelicense.core.io;

import java.io.IOException;
import java.io.InputStream;

/** Where license key bytes are read from. */
public interface Source {
    InputStream input() throws IOException;
}
