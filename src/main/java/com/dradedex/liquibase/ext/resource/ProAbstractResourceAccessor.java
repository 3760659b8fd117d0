/*
 * Base for resource accessors whose construction fails with IllegalArgumentException unless a Pro
 * license is valid.
 */
package com.dradedex.liquibase.ext.resource;

import liquibase.license.LicenseServiceUtils;
import liquibase.resource.AbstractResourceAccessor;

public abstract class ProAbstractResourceAccessor extends AbstractResourceAccessor {

    public ProAbstractResourceAccessor() {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            // This runs inside the superclass constructor, before subclass fields are set, so
            // overrides of getUnlicensedExceptionMessage must not rely on them.
            throw new IllegalArgumentException(getUnlicensedExceptionMessage());
        }
    }

    protected abstract String getUnlicensedExceptionMessage();
}
