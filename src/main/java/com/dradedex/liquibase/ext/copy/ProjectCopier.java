package com.dradedex.liquibase.ext.copy;

import java.io.File;

import liquibase.plugin.Plugin;

/**
 * Copies project content from a repository location.
 */
public interface ProjectCopier extends Plugin {

    /**
     * Returns the priority of this copier for the given remote repository url.
     */
    int getPriority(String remoteRepositoryUrl);

    /**
     * @return true if this copier works with remote resources.
     */
    boolean isRemote();

    /**
     * Creates the working storage for the given remote repository url.
     */
    File createWorkingStorage(String remoteRepositoryUrl, boolean createDirectory);

    /**
     * Performs the copy operation from the remote repository url into the working storage.
     */
    void copy(String remoteRepositoryUrl, String workingStorage, boolean createDirectory);
}
