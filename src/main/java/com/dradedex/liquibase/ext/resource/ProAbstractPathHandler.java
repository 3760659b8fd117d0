package com.dradedex.liquibase.ext.resource;

import liquibase.license.LicenseServiceUtils;
import liquibase.resource.AbstractPathHandler;

public abstract class ProAbstractPathHandler extends AbstractPathHandler {

    /**
     * Overriding this will only throw an exception if the license is invalid AND the priority is NOT -1
     */
    public final int getPriority(String root) {
        // A result of -1 means this handler does not claim the root, so the license is checked
        // only for roots it would actually handle.
        final int priority = internalGetPriority(root);

        if (priority != -1) {
            if (!LicenseServiceUtils.isProLicenseValid()) {
                throw new IllegalArgumentException(getUnlicensedExceptionMessage());
            }
        }

        return priority;
    }

    protected abstract int internalGetPriority(String root);

    protected abstract String getUnlicensedExceptionMessage();
}
