package liquibase.license.pro;

import com.dradedex.liquibase.ext.config.LiquibaseLabsConfiguration;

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

    private static final String INVALID_LICENSE_KEY_WARN = "WARNING! Invalid license key detected: Licensed Liquibase features disabled! Get a free trial license key at " +
            "https://vendor.example/trial and include liquibase.licenseKey in defaults file, " +
            "or add via CLI or Environment variable. Learn more at https://docs.vendor.example.";

    private static final String EXPIRED_LICENSE_KEY_WARN = "WARNING! Your Liquibase License has expired! Licensed Liquibase features will be disabled! " +
            "Get a free trial license key at https://vendor.example/trial";

    private static final String RENEW_MSG = "To renew " + LicenseTier.PRO.getSubject() + " or " + LicenseTier.LABS.getSubject() + " please contact sales@vendor.example or go to https://www.vendor.example/pricing";

    private static final String LIQUIBASE_LICENSED_MESSAGE = "%s %s by Liquibase licensed to %s until %s";

    public static final String LIQUIBASE_OPEN_SOURCE_MSG = "Liquibase Open Source %s by Liquibase";

    /**
     * One manager per tier subject, created in the constructor; lookups by any other subject
     * return null.
     */
    private Map<String, LicenseConsumerManager> managers = new HashMap<String, LicenseConsumerManager>();

    /**
     * Shared by every instance and never reset here.
     */
    private static AtomicBoolean hasLoggedLicenseFailure = new AtomicBoolean(false);
    private LicenseInstallResult installResult;
    private String buildVersion;

    /**
     * Only the highest-valued entry is ever read, so repeated entries from repeated installs do
     * not change the result.
     */
    private final List<LicenseTier> installedLicenses = new ArrayList<>(LicenseTier.values().length);

    private String knownInvalidLicense;
    private boolean knownExpiredLicense = false;

    public DradedexTrueLicenseService() {
        addManager(LicenseTier.PRO.getSubject());
        addManager(LicenseTier.LABS.getSubject());
        buildVersion = LiquibaseUtil.getBuildVersionInfo();
    }

    private void addManager(String subject) {
        LicenseConsumerManager manager = LicensingSchema.manager(subject);
        managers.put(subject, manager);
    }

    /**
     * Integer.MAX_VALUE is the largest value an int priority can take.
     */
    public int getPriority() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean licenseIsValid(String subject) {
        // The subject must be non-null. A subject remembered as invalid is rejected without asking
        // any manager.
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
            return false; //subject not recognized
        }

        try {
            LicenseConsumerManager manager = managers.get(subject);
            if (manager == null) {
                log.severe("Could not create LicenseConsumerManager");
                return false;
            }
            manager.verify();
        } catch (LicenseManagementException e) {
            // Falls back to any higher tier that includes this one. This recursion ends only as
            // long as superset chains never loop back to the starting tier.
            if (licenseTier.getSupersetLicenses() != null) {
                for (LicenseTier supersetLicense : licenseTier.getSupersetLicenses()) {
                    if (licenseIsValid(supersetLicense.getSubject())) {
                        return true;
                    }
                }
            }

            // The flag is static, so only the first failure across all instances is logged. The
            // invalid subject is remembered only on that first logged failure.
            if (!hasLoggedLicenseFailure.getAndSet(true)) {
                String messageString = String.format("License with subject '%s' is not valid. %s", subject, e.getMessage());
                Scope.getCurrentScope().getLog(getClass()).severe(messageString, e);
                knownInvalidLicense = subject;
            }
            return false;
        }
        return true;
    }

    @Override
    public String getLicenseInfo() {
        String issuedTo = "";
        StringBuilder licenseSummary = new StringBuilder();
        if (!licenseIsInstalled()) {
            // If the PRO license isn't installed, check for an expired one
            if (!licenseIsValid(LicenseTier.PRO.getSubject())) {
                if (knownExpiredLicense) {
                    // Expiry takes precedence over the stored install messages.
                    licenseSummary.append(EXPIRED_LICENSE_KEY_WARN)
                            .append(StreamUtil.getLineSeparator())
                            .append(RENEW_MSG)
                            .append(StreamUtil.getLineSeparator());
                } else if (installResult != null && installResult.messages != null && installResult.messages.size() > 0) {
                    // Install messages are shown only when an install was attempted and produced
                    // text.
                    licenseSummary.append(StringUtil.join(installResult.messages, StreamUtil.getLineSeparator()))
                            .append(StreamUtil.getLineSeparator());
                }

            }
            // Added in every not-installed case, after any expiry or install messages.
            licenseSummary.append(String.format(LIQUIBASE_OPEN_SOURCE_MSG, buildVersion));
        } else {
            // Need to check if expired and if so, avoid OK License message
            if (knownExpiredLicense) {
                licenseSummary.append(EXPIRED_LICENSE_KEY_WARN)
                        .append(StreamUtil.getLineSeparator())
                        .append(RENEW_MSG)
                        .append(StreamUtil.getLineSeparator());
                // An expired license returns only the warning and renewal text, with no
                // licensed-to line.
                return licenseSummary.toString();
            }
            LicenseConsumerManager manager = getRelevantManager();
            if (manager != null) {
                try {
                    License license = manager.view();
                    X500Principal holder = license.getHolder();
                    issuedTo = getValByAttributeTypeFromIssuerDN(holder.getName(), "CN");

                    Date expirationDate = license.getNotAfter();
                    // This pattern gives the same layout as Date.toString.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");

                    int daysTillExpiration = daysTilExpiration();
                    // Excludes today, past dates and the Integer.MAX_VALUE returned when the
                    // license cannot be read.
                    if (licenseIsAboutToExpire() && daysTillExpiration > 0) {
                        licenseSummary.append(String.format(LIQUIBASE_LICENSED_MESSAGE, license.getSubject(), buildVersion, issuedTo, dateFormat.format(expirationDate)))
                                .append(StreamUtil.getLineSeparator()).append(String.format("WARNING!  Your license will expire in %d days!", daysTillExpiration))
                                .append(StreamUtil.getLineSeparator()).append(RENEW_MSG);
                    } else {
                        licenseSummary.append(String.format(LIQUIBASE_LICENSED_MESSAGE, license.getSubject(), buildVersion, issuedTo, dateFormat.format(expirationDate)));
                    }
                } catch (LicenseManagementException lme) {
                    // no license details are added
                }
            }
        }
        return licenseSummary.toString();
    }


    /**
     * Returns null when nothing is installed or the license cannot be read.
     */
    public LicenseInfo getLicenseInfoObject() {
        if (licenseIsInstalled()) {
            LicenseConsumerManager manager = getRelevantManager();
            if (manager != null) {
                try {
                    License license = manager.view();
                    X500Principal holder = license.getHolder();
                    String issuedTo = getValByAttributeTypeFromIssuerDN(holder.getName(), "CN");

                    Date expirationDate = license.getNotAfter();
                    return new LicenseInfo(issuedTo, expirationDate);
                } catch (LicenseManagementException lme) {
                    // return null
                }
            }
        }
        return null;
    }


    /**
     * Installs lazily from the configured key whenever no tier is recorded. That covers the first
     * call and any call after disable() or reset(). With no key configured it returns false
     * without touching any manager.
     */
    public boolean licenseIsInstalled() {
        if (installedLicenses.isEmpty()) {
            final ConfiguredValue<String> configuredLicense = LiquibaseLabsConfiguration.getLicenseKey();
            if (configuredLicense != null && configuredLicense.found()) {
                // Kept so getLicenseInfo can show the install messages when no valid license is
                // found.
                installResult = installLicense(new Location(configuredLicense.getProvidedValue().describe(), configuredLicense.getValue()));
            } else {
                return false;
            }
        }

        Logger log = Scope.getCurrentScope().getLog(getClass());
        boolean anyInstalled = false;

        LicenseConsumerManager manager = getRelevantManager();
        if (manager != null) {
            try {
                // Once expiry is known, verify is skipped and this returns false. getLicenseInfo
                // then takes the not-installed branch and still shows the expiry warning there.
                if (!knownExpiredLicense) {
                    manager.verify();
                    anyInstalled = true;
                }
            } catch (LicenseValidationException lve) {
                // Expiry is recognised only by this message text from the license library; any
                // other validation failure leaves the flag unset.
                if (lve.getMessage().contains("License validity period has expired")) {
                    knownExpiredLicense = true;
                }
                log.severe(lve.getMessage(), lve);
                // An expired license still counts as installed on this call so the caller can
                // report the expiry instead of a missing key.
                anyInstalled = true; //will report the expired version when printing license info
            } catch (LicenseManagementException lme) {
                if (!hasLoggedLicenseFailure.getAndSet(true)) {
                    LicenseTier licenseTier = getRelevantLicenseTier();
                    log.severe(String.format("License with subject '%s' is not valid. %s", (((licenseTier == null) ? null : licenseTier.getSubject())), lme.getMessage()), lme);
                }
            }
        }

        return anyInstalled;
    }

    /**
     * After clearing, the next licenseIsInstalled call reinstalls from configuration. The expired
     * and invalid markers are left as they are.
     */
    public void disable() {
        installedLicenses.clear();
    }

    /**
     * Same effect as disable().
     */
    public void reset() {
        installedLicenses.clear();
    }

    public LicenseInstallResult installLicense(final Location... locations) {
        final LicenseInstallResult result = new LicenseInstallResult(0);

        Map<String, Object> scopedValues = new HashMap<>();
        // Log filtering is switched off for the install so location and error text reach the log
        // unaltered.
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

        }

        return result;
    }

    public boolean licenseIsAboutToExpire() {
        boolean anyAboutToExpire = false;
        LicenseConsumerManager manager = getRelevantManager();
        if (manager != null) {
            try {
                License license = manager.view();
                // For example, a license ending 29 days from now is about to expire; one ending 31
                // days from now is not.
                Date thirtyDaysFromNow = addDays(new Date(), 30);
                Date expirationDate = license.getNotAfter();
                boolean thisOneAboutToExpire = expirationDate.before(thirtyDaysFromNow);
                anyAboutToExpire = anyAboutToExpire || thisOneAboutToExpire;
            } catch (LicenseManagementException lme) {
                //still false
            }
        }
        return anyAboutToExpire;
    }

    @Override
    public int daysTilExpiration() {
        int diff;
        // Integer.MAX_VALUE stands for "no readable license" rather than a real day count.
        int smallestDifference = Integer.MAX_VALUE;
        LicenseConsumerManager manager = getRelevantManager();
        if (manager != null) {
            try {
                License license = manager.view();
                diff = daysDifference(license.getNotAfter());
                if (diff < smallestDifference) {
                    smallestDifference = diff;
                }
            } catch (LicenseManagementException lme) {
                //still Integer.MAX_VALUE
            }
        }
        return smallestDifference;
    }

    @Override
    public Date getExpirationDate() {
        LicenseConsumerManager manager = getRelevantManager();
        if (manager != null) {
            try {
                License license = manager.view();
                return license.getNotAfter();
            } catch (LicenseManagementException lme) {
                return null;
            }
        }
        return null;
    }

    private LicenseConsumerManager getRelevantManager() {
        LicenseConsumerManager manager = null;
        LicenseTier highestValueLicenseTier = getRelevantLicenseTier();
        if (highestValueLicenseTier != null) {
            manager = managers.get(highestValueLicenseTier.getSubject());
        }

        return manager;
    }

    private LicenseTier getRelevantLicenseTier() {
        // Highest getValue wins; null when nothing is installed, and every lookup below then
        // reports no license.
        return installedLicenses.stream().max(Comparator.comparingInt(LicenseTier::getValue)).orElse(null);
    }

    private LicenseInstallResult installFromBase64String(Location location) {
        int exitCode = 0;
        StringBuilder retVal = new StringBuilder();
        Logger log = Scope.getCurrentScope().getLog(getClass());

        // Every manager tries the same key. A manager keeps the license only if it matches its own
        // subject or no manager exists for that subject. Otherwise it uninstalls it, so each key
        // ends up recorded under its own tier.
        for (String subject : managers.keySet()) {
            try {
                LicenseConsumerManager manager = managers.get(subject);
                manager.install(new Base64Source(location.getValue()));
                License installedLicense = manager.view();

                if (installedLicense.getSubject().equals(subject)
                        || !anotherManagerCanProcess(managers, installedLicense)) {
                    // Once a subject has been marked invalid, later installs still run but no tier
                    // is recorded.
                    if (knownInvalidLicense == null) {
                        log.info("Successfully installed license from " + location + ".\n");
                        // The tier is looked up from the manager's own subject, not from the
                        // license's subject.
                        installedLicenses.add(LicenseTier.fromSubject(subject));
                    }
                    continue;
                } else { //the installed license can be processed by a manager with a different subject
                    manager.uninstall();
                    continue;
                }
            } catch (LicenseValidationException lve) {
                exitCode = 1;
                if (lve.getMessage().contains("License validity period has expired")) {
                    retVal.append(EXPIRED_LICENSE_KEY_WARN).append("\n");
                    retVal.append(RENEW_MSG);
                    log.severe(lve.getMessage(), lve);
                } else {
                    retVal.append(INVALID_LICENSE_KEY_WARN);
                    log.severe("Could not install license from " + location + ". Please contact sales@vendor.example\n" + lve.getMessage() + "\n", lve);
                }
            } catch (Exception ex) {
                exitCode = 1;
                retVal.append(INVALID_LICENSE_KEY_WARN);
                log.severe("Could not install license from " + location + ". Please contact sales@vendor.example\n" + ex.getMessage() + "\n", ex);
            }
            // Reached only after an exception, because both success paths `continue`. The first
            // failing subject stops the loop, so the result carries only that one message.
            break;
        }


        return new LicenseInstallResult(exitCode, retVal.toString());
    }

    private boolean anotherManagerCanProcess(Map<String, LicenseConsumerManager> managers, License installedLicense) {
        return managers.entrySet().stream().anyMatch(m -> m.getKey().equals(installedLicense.getSubject()));
    }

    private static Date addDays(Date d, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    public static int daysDifference(Date date) {
        LocalDate now = LocalDate.now();
        // The expiry instant is reduced to its calendar day counted from the epoch in UTC, then
        // compared with today's local date. A date 10 days ahead gives 10; yesterday gives -1.
        LocalDate futureDate = LocalDate.ofEpochDay(TimeUnit.MILLISECONDS.toDays(date.getTime()));

        return (int) ChronoUnit.DAYS.between(now, futureDate);
    }

    /**
     * Extracts passed attribute type from Issuer's DN.
     *
     * @param dn            X.500 RFC 2253 distinguished name of the principal to split.
     * @param attributeType type of attribute used to return the value
     */
    private static String getValByAttributeTypeFromIssuerDN(String dn, String attributeType) {
        // Splits on commas and returns the first component whose text contains the attribute type,
        // trimmed. "CN=holder, O=org" with "CN" gives "holder". It returns an empty string when
        // nothing matches.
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
