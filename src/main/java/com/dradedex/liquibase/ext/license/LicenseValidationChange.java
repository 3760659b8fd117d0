package com.dradedex.liquibase.ext.license;

import liquibase.change.Change;
import liquibase.change.ChangeFactory;
import liquibase.Scope;
import liquibase.exception.ValidationErrors;
import liquibase.license.pro.LicenseTier;

/**
 * Licence check of the change types that need a licence tier.
 */
public class LicenseValidationChange {

    private LicenseValidationChange() {
    }

    /**
     * No errors when the tier, or a tier that includes it, holds a valid licence; otherwise one
     * error naming the change type and the tier.
     */
    public static ValidationErrors checkForValidLicense(LicenseTier tier, Change change) {
        ValidationErrors validationErrors = new ValidationErrors();
        if (tier.isValid() || tier.getSupersetLicenses().stream().anyMatch(LicenseTier::isValid)) {
            return validationErrors;
        }
        String changeName = Scope.getCurrentScope().getSingleton(ChangeFactory.class).getChangeMetaData(change).getName();
        validationErrors.addError("The '" + changeName + "' change type requires a valid " + tier.getSubject() + " license key.");
        return validationErrors;
    }
}
