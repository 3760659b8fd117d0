/*
 * Reads checks settings files through liquibase resources as UTF-8, and toDTO classifies them. It
 * marks a file as carrying class tags, as a package file when a top-level key equals
 * checksPackages in any case, and as versioned when a top-level key is exactly version. Settings
 * files and backups are written as UTF-8, truncating an existing file or creating a missing one.
 */
package com.dradedex.liquibase.ext.checks.config;

import com.dradedex.liquibase.ext.util.ResourceUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import liquibase.Scope;
import liquibase.exception.CommandExecutionException;
import liquibase.resource.OpenOptions;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.util.StreamUtil;

/**
 * Reads and writes checks settings files through liquibase's resources (local or remote paths).
 */
public class ChecksFileAccessor implements FileAccessor {

    @Override
    public FileAccessorDTO loadFileContents(String filename) throws IOException {
        Resource resource = ResourceUtil.getResource(filename);
        // Both a path that cannot be resolved and a resource that does not exist end as the same
        // FileNotFoundException.
        if (resource == null || !resource.exists()) {
            throw new FileNotFoundException("The checks settings file '" + filename + "' was not found.");
        }
        String contents;
        try (InputStream in = resource.openInputStream()) {
            contents = StreamUtil.readStreamAsString(in, StandardCharsets.UTF_8.name());
        }
        return toDTO(resource, contents);
    }

    static FileAccessorDTO toDTO(Resource resource, String contents) {
        // (?s) lets the dots cross newlines, and matches needs the whole text to match, hence the
        // .* around the tag pattern. A tag on any line of a multi-line file therefore counts.
        boolean hasClassIdentifiers = contents.matches("(?s).*" + CheckSettingsConfigYaml.CLASS_TAG_REGEX + ".*");
        boolean isPackageFile = false;
        boolean versioned = false;
        try {
            // Only a top-level map can set the two flags; a list, a scalar or an empty document
            // leaves both false.
            Object loaded = new CheckSettingsConfigYaml().loadUntagged(contents);
            if (loaded instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) loaded;
                // Keys are turned to text before a case-insensitive compare, so ChecksPackages
                // counts too; the version check below is exact and case-sensitive.
                isPackageFile = map.keySet().stream().anyMatch(k -> "checksPackages".equalsIgnoreCase(String.valueOf(k)));
                versioned = map.containsKey("version");
            }
        } catch (RuntimeException e) {
            // not YAML: reading the settings from it fails later with the file's own message
        }
        // This method always passes false as the fifth argument.
        return new FileAccessorDTO(resource, contents, isPackageFile, versioned, false, hasClassIdentifiers);
    }

    @Override
    public void writeFileContents(Resource resource, String filename, String contents, boolean errorIfFileAlreadyExists)
            throws IOException, CommandExecutionException {
        if (resource == null) {
            // Without a given resource, one is resolved from the filename through the
            // PathHandlerFactory singleton.
            resource = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class).getResource(filename);
        }
        // The existence check runs only when asked for; otherwise an existing file is overwritten.
        if (errorIfFileAlreadyExists && resource.exists()) {
            throw new CommandExecutionException("The file '" + filename + "' already exists.");
        }
        // Truncation makes sure shorter new contents leave no tail of the old file.
        try (OutputStream out = resource.openOutputStream(new OpenOptions().setTruncate(true).setCreateIfNeeded(true))) {
            out.write(contents.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Writes contents to backupResource.
     *
     * @param message text put before the default backup message, or null
     * @return the message telling where the backup is
     */
    public static String makeBackup(Resource originalResource, Resource backupResource, String contents, String message) throws IOException {
        // Delegates with sendMessage false, so the message is only logged.
        return makeBackup(originalResource, backupResource, contents, message, false);
    }

    /**
     * Writes contents to backupResource, and shows the message when sendMessage is set.
     */
    public static String makeBackup(Resource originalResource, Resource backupResource, String contents, String message,
                                    boolean sendMessage) throws IOException {
        // An existing backup file is overwritten the same way, truncated first.
        try (OutputStream out = backupResource.openOutputStream(new OpenOptions().setTruncate(true).setCreateIfNeeded(true))) {
            out.write(contents.getBytes(StandardCharsets.UTF_8));
        }
        // A null message counts as empty. A given message is prepended with no separator, so "X"
        // yields "XINFO: A backup of 'a.yaml' was saved as 'b.yaml'." followed by the line
        // separator.
        String backupMessage = (message == null ? "" : message)
                + "INFO: A backup of '" + originalResource.getPath() + "' was saved as '" + backupResource.getPath() + "'."
                + System.lineSeparator();
        // The message is always logged at info level; it reaches the UI only when sendMessage is
        // set.
        Scope.getCurrentScope().getLog(ChecksFileAccessor.class).info(backupMessage);
        if (sendMessage) {
            Scope.getCurrentScope().getUI().sendMessage(backupMessage);
        }
        return backupMessage;
    }
}
