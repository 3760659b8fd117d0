/*
 * Checks and reports license keys through TrueLicense consumer managers, one per tier subject,
 * held in a map keyed by subject. licenseIsInstalled installs the configured key the first time
 * installedLicenses is empty: installLicense passes it to installFromBase64String, which offers it
 * to each manager and records the tier of every manager that accepts it. From then on the
 * highest-valued installed tier picks the manager that the expiry, day-count and info methods read
 * from. The tier list, expired and invalid markers and last install result are shared instance
 * state, so licenseIsInstalled has to run before the query methods see a license. reset and
 * disable clear only the tier list, so the next check installs again.
 */
package liquibase.license.pro;

import com.dradedex.liquibase.ext.config.LiquibaseLabsConfiguration;
import com.dradedex.liquibase.ext.util.ProConfigurationUtil;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.security.auth.x500.X500Principal;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.configuration.ConfiguredValue;
import liquibase.license.LicenseInfo;
import liquibase.license.LicenseInstallResult;
import liquibase.license.LicenseService;
import liquibase.license.Location;
import liquibase.logging.Logger;
import liquibase.util.LiquibaseUtil;
import liquibase.util.StreamUtil;
import liquibase.util.StringUtil;

import net.java.truelicense.core.License;
import net.java.truelicense.core.LicenseConsumerManager;
import net.java.truelicense.core.LicenseManagementException;
import net.java.truelicense.core.LicenseValidationException;

public class DradedexTrueLicenseService implements LicenseService {

    private static final String INVALID_LICENSE_KEY_WARN = "WARNING! Invalid license key detected: Licensed Liquibase features disabled! Get a free trial license key at https://vendor.example/trial and include liquibase.licenseKey in defaults file, or add via CLI or Environment variable. Learn more at https://docs.vendor.example.";
    private static final String EXPIRED_LICENSE_KEY_WARN = "WARNING! Your Liquibase License has expired! Licensed Liquibase features will be disabled! Get a free trial license key at https://vendor.example/trial";
    private static final String RENEW_MSG = "To renew your Liquibase license key please contact sales@vendor.example or go to https://www.vendor.example/pricing";

    private static final String LIQUIBASE_LICENSED_MESSAGE = "%s %s by Liquibase licensed to %s until %s";
    private static final String PRO_DISTRIBUTION_LICENSED_MESSAGE = "Liquibase Secure license issued to %s, valid until %s";
    public static final String LIQUIBASE_OPEN_SOURCE_MSG = "Liquibase Open Source %s by Liquibase";
    /**
     * Filled only by the constructor, with one manager per tier subject; lookups by a subject that
     * has no manager return null and are treated as failures.
     */
    private Map<String, LicenseConsumerManager> managers = new HashMap<>();
    /**
     * Static, so one failure message is logged per JVM across every instance, shared by
     * licenseIsValid and licenseIsInstalled.
     */
    private static AtomicBoolean hasLoggedLicenseFailure = new AtomicBoolean(false);
    private LicenseInstallResult installResult;
    private String buildVersion;
    /**
     * Tiers whose manager accepted the key. An empty list is what makes licenseIsInstalled read
     * and install the configured key again.
     */
    private final List<LicenseTier> installedLicenses = new ArrayList<>(LicenseTier.values().length);
    /**
     * Recorded only when the first failure is logged. After that, licenseIsValid answers false for
     * this subject at once, and installFromBase64String stops adding tiers for any subject.
     */
    private String knownInvalidLicense;
    /**
     * Once true, licenseIsInstalled skips verification and returns false. getLicenseInfo then
     * shows the expiry warning instead of holder details.
     */
    private boolean knownExpiredLicense = false;

    public DradedexTrueLicenseService() {
        // Both tiers get a manager here, before any key is installed, so licenseIsValid can verify
        // either subject.
        addManager(LicenseTier.PRO.getSubject());
        addManager(LicenseTier.LABS.getSubject());
        buildVersion = LiquibaseUtil.getBuildVersionInfo();
    }

    private void addManager(String subject) {
        LicenseConsumerManager manager = LicensingSchema.manager(subject);
        managers.put(subject, manager);
    }

    @Override
    public int getPriority() {
        // The highest possible priority, so this service is ranked ahead of any other
        // LicenseService whose priority is lower.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean licenseIsValid(String subject) {
        // Checks run cheapest first: the cached invalid subject, then installation, which may
        // itself install the configured key, then tier lookup, then a full verify.
        if (subject.equals(knownInvalidLicense)) {
            return false;
        }
        if (!licenseIsInstalled()) {
            return false;
        }

        Logger log = Scope.getCurrentScope().getLog(getClass());
        LicenseTier licenseTier = LicenseTier.fromSubject(subject);
        if (licenseTier == null) {
            log.severe(String.format("Unrecognized license subject: %s", subject));
            return false;
        }

        try {
            LicenseConsumerManager manager = managers.get(subject);
            if (manager == null) {
                log.severe("Could not create LicenseConsumerManager");
                return false;
            }

            // Verifies the manager for the requested subject, which need not be the highest
            // installed tier.
            manager.verify();
            return true;
        } catch (LicenseManagementException e) {
            // On failure, any tier that getSupersetLicenses lists for this tier is tried
            // recursively. A valid superset key therefore satisfies a narrower subject, and the
            // first valid one ends the search with true.
            if (licenseTier.getSupersetLicenses() != null) {
                for (LicenseTier supersetLicense : licenseTier.getSupersetLicenses()) {
                    if (licenseIsValid(supersetLicense.getSubject())) {
                        return true;
                    }
                }
            }
            // The message and the invalid-subject marker are set only by the call that first flips
            // the shared flag. Later failures, even for another subject, are neither logged nor
            // cached.
            if (!hasLoggedLicenseFailure.getAndSet(true)) {
                String messageString = String.format("License with subject '%s' is not valid. %s", subject, e.getMessage());
                Scope.getCurrentScope().getLog(getClass()).severe(messageString, e);
                knownInvalidLicense = subject;
            }
        }

        return false;
    }

    @Override
    public String getLicenseInfo() {
        String issuedTo = ""; //default empty unless found, otherwise will appear as null to clients
        StringBuilder licenseSummary = new StringBuilder();
        // Distribution type only changes the wording: the open source line is left out and a
        // shorter licensed message is used.
        boolean isProDistribution = ProConfigurationUtil.isProDistribution();
        if (!licenseIsInstalled()) {
            if (!licenseIsValid(LicenseTier.PRO.getSubject())) {
                // The expiry warning takes precedence over stored install messages, so the two are
                // never shown together.
                if (knownExpiredLicense) {
                    licenseSummary.append(EXPIRED_LICENSE_KEY_WARN).append(StreamUtil.getLineSeparator())
                            .append(RENEW_MSG)
                            .append(StreamUtil.getLineSeparator());
                } else if (installResult != null && installResult.messages != null && installResult.messages.size() > 0) {
                    // Only append install license messages if no valid Pro license exists
                    licenseSummary.append(StringUtil.join(installResult.messages, StreamUtil.getLineSeparator()))
                            .append(StreamUtil.getLineSeparator());
                }
            }

            // In a secure distribution with no installed license and no messages, the returned
            // summary is an empty string.
            if (!isProDistribution) {
                licenseSummary.append(String.format(LIQUIBASE_OPEN_SOURCE_MSG, buildVersion));
            }
        } else {
            // Reachable because licenseIsInstalled still returns true on the call that first
            // detects expiry. The warning is returned alone, without holder details.
            if (knownExpiredLicense) {
                licenseSummary.append(EXPIRED_LICENSE_KEY_WARN).append(StreamUtil.getLineSeparator())
                        .append(RENEW_MSG)
                        .append(StreamUtil.getLineSeparator());
                return licenseSummary.toString();
            }
            LicenseConsumerManager manager = getRelevantManager();
            if (manager != null) {
                try {
                    License license = manager.view();
                    X500Principal holder = license.getHolder();
                    String dn = holder.getName();
                    // The holder name is the CN value of the license holder's distinguished name,
                    // or empty if none is found.
                    issuedTo = getValByAttributeTypeFromIssuerDN(dn, "CN");
                    Date expirationDate = license.getNotAfter();
                    // This pattern matches the layout of Date.toString. A new formatter is created
                    // per call, and it uses the default time zone.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
                    String licensedMessage = isProDistribution ? String.format(PRO_DISTRIBUTION_LICENSED_MESSAGE, issuedTo, dateFormat.format(expirationDate)) : String.format(LIQUIBASE_LICENSED_MESSAGE, getDisplaySubject(license), buildVersion, issuedTo, dateFormat.format(expirationDate));
                    int daysTillExpiration = daysTilExpiration();
                    // licenseIsAboutToExpire is also true for licenses already past expiry, so the
                    // positive day count limits the warning to the final 30 days. For example, 12
                    // days left adds the licensed line, an expire-in-12-days warning and the
                    // renewal text. With 0 days left only the licensed line appears.
                    if (licenseIsAboutToExpire() && daysTillExpiration > 0) {
                        licenseSummary.append(licensedMessage)
                                .append(StreamUtil.getLineSeparator())
                                .append(String.format("WARNING!  Your license will expire in %d days!", daysTillExpiration))
                                .append(StreamUtil.getLineSeparator())
                                .append(RENEW_MSG);
                    } else {
                        licenseSummary.append(licensedMessage);
                    }
                } catch (LicenseManagementException ignored) {
                }
            }
        }

        return licenseSummary.toString();

    }

    /**
     * Converts the license subject to a user friendly display name
     *
     * @param license license object
     * @return user friendly license name to display
     */
    private static String getDisplaySubject(License license) {
        // Replaces every occurrence of Pro in the subject, not only a leading one.
        return license.getSubject().replace("Pro", "Secure");
    }

    @Override
    public LicenseInfo getLicenseInfoObject() {
        // Returns null when nothing is installed, no tier is recorded, or the manager cannot show
        // its license.
        if (licenseIsInstalled()) {
            LicenseConsumerManager manager = getRelevantManager();
            if (manager != null) {
                try {
                    License license = manager.view();
                    X500Principal holder = license.getHolder();
                    String dn = holder.getName();
                    String issuedTo = getValByAttributeTypeFromIssuerDN(dn, "CN");
                    Date expirationDate = license.getNotAfter();
                    return new LicenseInfo(issuedTo, expirationDate, license.getInfo(), license.getIssued());
                } catch (LicenseManagementException e) {
                    return null;
                }
            }
        }

        return null;

    }

    @Override
    public boolean licenseIsInstalled() {
        // Lazy install: only an empty tier list leads to reading the configured key. A missing key
        // returns false without touching installResult.
        if (installedLicenses.isEmpty()) {
            ConfiguredValue<String> configuredLicense = getLicenseKey();
            if (configuredLicense == null || !configuredLicense.found()) {
                return false;
            }

            // The location pairs a description of where the key was provided with the key text.
            // The result is kept so getLicenseInfo can show its messages.
            installResult = installLicense(new Location(configuredLicense.getProvidedValue().describe(), configuredLicense.getValue()));
        }

        Logger log = Scope.getCurrentScope().getLog(getClass());
        boolean anyInstalled = false;
        // Only the highest installed tier's manager is verified; lower installed tiers are not
        // checked here.
        LicenseConsumerManager manager = getRelevantManager();
        if (manager != null) {
            try {
                if (!knownExpiredLicense) {
                    manager.verify();
                    anyInstalled = true;
                }
            } catch (LicenseValidationException lve) {
                // Expiry is detected by substring match on the exception message. This call still
                // reports true, but the flag makes every later call return false without
                // verifying.
                if (lve.getMessage().contains("License validity period has expired")) {
                    knownExpiredLicense = true;
                }
                log.severe(lve.getMessage(), lve);
                // Validation errors other than expiry are logged on every call and still count as
                // installed.
                anyInstalled = true;
            } catch (LicenseManagementException lme) {
                // Other management failures leave the result false and are logged once per JVM.
                // The subject in the message is null if no tier is recorded.
                if (!hasLoggedLicenseFailure.getAndSet(true)) {
                    LicenseTier licenseTier = getRelevantLicenseTier();
                    log.severe(String.format("License with subject '%s' is not valid. %s", (licenseTier == null) ? null : licenseTier.getSubject(), lme.getMessage()), lme);
                }
            }
        }

        return anyInstalled;
    }

    @Override
    public void disable() {
        // Clears only the tier list. Expiry and invalid markers, managers and installResult keep
        // their values.
        installedLicenses.clear();
    }

    @Override
    public void reset() {
        // Same effect as disable: the next licenseIsInstalled reinstalls from the configured key.
        installedLicenses.clear();
    }

    @Override
    public LicenseInstallResult installLicense(final Location... locations) {
        // Starts at exit code 0, and each location's result is added in the order given.
        final LicenseInstallResult result = new LicenseInstallResult(0);

        Map<String, Object> scopedValues = new HashMap<>();
        // Turns off log-message filtering inside the child scope, so install log output is not
        // filtered.
        scopedValues.put(GlobalConfiguration.FILTER_LOG_MESSAGES.getKey(), false);
        try {
            Scope.child(scopedValues, new Scope.ScopedRunner() {
                @Override
                public void run() {
                    for (Location location : locations) {
                        result.add(installFromBase64String(location));
                    }
                }
            });
        } catch (Exception e) {
            //ignore
        }

        return result;
    }

    @Override
    public boolean licenseIsAboutToExpire() {
        boolean anyAboutToExpire = false;
        LicenseConsumerManager manager = getRelevantManager();
        if (manager != null) {
            try {
                License license = manager.view();
                // Compares full instants against now plus 30 calendar days in the default zone. A
                // license that has already expired also counts as about to expire.
                Date thirtyDaysFromNow = addDays(new Date(), 30);
                Date expirationDate = license.getNotAfter();
                boolean thisOneAboutToExpire = expirationDate.before(thirtyDaysFromNow);
                anyAboutToExpire = anyAboutToExpire || thisOneAboutToExpire;
            } catch (LicenseManagementException ignored) {
            }
        }

        return anyAboutToExpire;
    }

    @Override
    public int daysTilExpiration() {
        // Stays Integer.MAX_VALUE when no tier is installed or the license cannot be viewed.
        // Callers must treat that value as unknown, not as far in the future.
        int smallestDifference = Integer.MAX_VALUE;
        LicenseConsumerManager manager = getRelevantManager();
        if (manager != null) {
            try {
                License license = manager.view();
                int diff = daysDifference(license.getNotAfter());
                if (diff < smallestDifference) {
                    smallestDifference = diff;
                }
            } catch (LicenseManagementException ignored) {
            }
        }

        return smallestDifference;
    }

    /**
     * Returns the expiration date of the installed license
     *
     * @return the expiration date of the installed license
     */
    @Override
    public Date getExpirationDate() {
        LicenseConsumerManager manager = getRelevantManager();
        if (manager != null) {
            try {
                License license = manager.view();
                return license.getNotAfter();
            } catch (LicenseManagementException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public ConfiguredValue<String> getLicenseKey() {
        return LiquibaseLabsConfiguration.getLicenseKey();
    }

    private LicenseConsumerManager getRelevantManager() {
        LicenseTier highestValueLicenseTier = getRelevantLicenseTier();
        if (highestValueLicenseTier != null) {
            return managers.get(highestValueLicenseTier.getSubject());
        }
        return null;
    }

    /**
     * Picks the installed tier with the largest getValue. An empty list gives null, which makes
     * every reader of the relevant manager fall back to its no-license result.
     */
    private LicenseTier getRelevantLicenseTier() {
        return installedLicenses
                .stream()
                .max(Comparator.comparingInt(LicenseTier::getValue))
                .orElse(null);
    }

    private LicenseInstallResult installFromBase64String(Location location) {
        int exitCode = 0;

        StringBuilder retVal = new StringBuilder();
        Logger log = Scope.getCurrentScope().getLog(getClass());
        boolean isProDistribution = ProConfigurationUtil.isProDistribution();
        // The same key is offered to every manager. Map iteration order is not insertion order, so
        // which managers have already accepted the key when a later one fails depends on the map.
        for (String subject : managers.keySet()) {
            try {
                LicenseConsumerManager manager = managers.get(subject);
                manager.install(new Base64Source(location.getValue()));
                License installedLicense = manager.view();
                if (!installedLicense.getSubject().equals(subject)) {
                    // Leave the license to the manager whose subject matches it, so it is not added twice
                    if (anotherManagerCanProcess(managers, installedLicense)) {
                        // A license whose subject belongs to another manager is removed from this
                        // one and left for its own manager. If no manager's subject matches, the
                        // mismatched manager keeps it and its own tier is recorded.
                        manager.uninstall();
                        continue;
                    }
                }
                // Once any subject has been marked invalid, accepted keys are no longer recorded,
                // so licenseIsInstalled keeps returning false.
                if (knownInvalidLicense == null) {
                    log.info("Successfully installed license from " + location + ".\n");
                    installedLicenses.add(LicenseTier.fromSubject(subject));
                }
                continue;
            } catch (LicenseValidationException lve) {
                // Any failure sets exit code 1 and ends the loop at the break below, so the
                // remaining managers never see the key.
                exitCode = 1;
                if (lve.getMessage().contains("License validity period has expired")) {
                    retVal.append(EXPIRED_LICENSE_KEY_WARN)
                            .append("\n")
                            .append(RENEW_MSG);
                    log.severe(lve.getMessage(), lve);
                } else {
                    // In a secure distribution, invalid keys are only logged, and the returned
                    // message text stays empty.
                    if (!isProDistribution) {
                        retVal.append(INVALID_LICENSE_KEY_WARN);
                    }
                    log.severe("Could not install license from " + location + ". Please contact sales@vendor.example\n" + lve.getMessage() + "\n", lve);
                }
            } catch (Exception ex) {
                exitCode = 1;
                if (!isProDistribution) {
                    retVal.append(INVALID_LICENSE_KEY_WARN);
                }
                log.severe("Could not install license from " + location + ". Please contact sales@vendor.example\n" + ex.getMessage() + "\n", ex);
            }
            break;
        }
        /*
         * exitCode values:
         * 1 = failure
         * 0 = success
         */
        return new LicenseInstallResult(exitCode, retVal.toString());
    }

    private boolean anotherManagerCanProcess(Map<String, LicenseConsumerManager> managers, License installedLicense) {
        // True when any manager's subject equals the license subject. The comparison uses the map
        // passed in, not the field.
        return managers.entrySet().stream().anyMatch(m -> m.getKey().equals(installedLicense.getSubject()));
    }

    /**
     * Adds calendar days in the default time zone, so a day can be shorter or longer than 24 hours
     * across a daylight-saving change.
     */
    private static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    public static int daysDifference(Date date) {
        LocalDate now = LocalDate.now();
        // The expiry instant is truncated to whole days since the epoch, counted in UTC, and
        // compared with today's date in the default zone. An expiry 10 days after today gives 10,
        // and past dates give negative values.
        LocalDate futureDate = LocalDate.ofEpochDay(TimeUnit.MILLISECONDS.toDays(date.getTime()));
        return (int) ChronoUnit.DAYS.between(now, futureDate);
    }

    /**
     * A distinguished name is a name that uniquely identifies an entity in an X.500-based directory.
     * This method will extract the value by an attribute thru its type like CN or O.
     * @param dn - distinguished name
     * @param attributeType - this is possible values CN, EA, OU, O, STREET, L, or C
     * @return the value found in the dn based on the attribute type or empty if not found
     */
    private static String getValByAttributeTypeFromIssuerDN(String dn, String attributeType) {
        // Splits on every comma and returns the trimmed value of the first component whose text
        // contains the attribute type anywhere. For example, CN=Build Team, O=Example with CN
        // gives Build Team.
        String[] dnSplits = dn.split(",");
        for (String dnSplit : dnSplits) {
            if (dnSplit.contains(attributeType)) {
                String[] cnSplits = dnSplit.trim().split("=");
                if (cnSplits[1] != null) {
                    return cnSplits[1].trim();
                }
            }
        }
        return "";
    }

}
