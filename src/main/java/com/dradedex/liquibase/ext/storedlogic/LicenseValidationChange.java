/*
 * Abstract base whose validate runs a PRO-tier license check first, returning only the license
 * errors if it fails and otherwise the inherited validation result.
 */
package com.dradedex.liquibase.ext.storedlogic;

import liquibase.change.AbstractChange;
import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.license.pro.LicenseTier;

public abstract class LicenseValidationChange extends AbstractChange {

    @Override
    public ValidationErrors validate(Database database) {

        ValidationErrors licenseErrors = com.dradedex.liquibase.ext.license.LicenseValidationChange.checkForValidLicense(LicenseTier.PRO, this);

        // A failed license check returns early, so the parent's validation runs only when the
        // license passes.
        if (licenseErrors.hasErrors()) {
            return licenseErrors;
        }

        return super.validate(database);

    }


}
