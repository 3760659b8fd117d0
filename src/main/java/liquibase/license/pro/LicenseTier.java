package liquibase.license.pro;

import liquibase.Scope;
import liquibase.license.LicenseServiceFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The license tiers, each with the subject its license carries. A higher value is the higher tier;
 * a valid license of a superset tier also satisfies this tier.
 */
public enum LicenseTier {
    COMMUNITY("Liquibase Community", 0),
    LABS("Liquibase Labs", 1),
    PRO("Liquibase Pro", 2);

    private final String subject;
    private final int value;

    LicenseTier(String subject, int value) {
        this.subject = subject;
        this.value = value;
    }

    public String getSubject() {
        return subject;
    }

    public int getValue() {
        return value;
    }

    public List<LicenseTier> getSupersetLicenses() {
        return this == LABS ? Collections.singletonList(PRO) : Collections.emptyList();
    }

    /**
     * The community tier needs no license; the others ask the license service for their subject.
     */
    public boolean isValid() {
        return this == COMMUNITY || Scope.getCurrentScope().getSingleton(LicenseServiceFactory.class).getLicenseService().licenseIsValid(subject);
    }

    public static LicenseTier fromSubject(String subject) {
        return Arrays.stream(values()).filter(tier -> tier.subject.equals(subject)).findFirst().orElse(null);
    }
}
