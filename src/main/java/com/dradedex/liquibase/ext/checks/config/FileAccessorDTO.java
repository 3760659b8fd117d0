package com.dradedex.liquibase.ext.checks.config;

import liquibase.resource.Resource;

import lombok.Getter;

/**
 * The contents of a checks settings (or checks-package) file as read, with what was found out about its format.
 */
public class FileAccessorDTO {
    public final Resource resource;
    public final boolean isPackageFile;
    public final boolean versioned;
    /**
     * Set by an accessor that reads encoded settings files; none here does.
     */
    public final boolean encoded;
    public final boolean hasClassIdentifiers;
    public String warningMessage;
    @Getter
    private final String originalContents;

    public FileAccessorDTO(Resource resource, String originalContents, boolean isPackageFile, boolean versioned,
                           boolean encoded, boolean hasClassIdentifiers) {
        this.resource = resource;
        this.originalContents = originalContents;
        this.isPackageFile = isPackageFile;
        this.versioned = versioned;
        this.encoded = encoded;
        this.hasClassIdentifiers = hasClassIdentifiers;
    }
}
