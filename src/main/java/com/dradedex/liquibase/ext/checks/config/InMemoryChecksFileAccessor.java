/*
 * Keeps checks settings files as text in a map keyed by path, so reads and writes never touch a
 * disk. loadFileContents wraps stored text in an InMemoryResource and passes it to
 * ChecksFileAccessor.toDTO. writeFileContents stores text under the resource's path, or under the
 * filename when no resource is given. The inner resource reads and writes through the same map, so
 * text written through its output stream shows up in later loads.
 */
package com.dradedex.liquibase.ext.checks.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.exception.CommandExecutionException;
import liquibase.resource.AbstractResource;
import liquibase.resource.OpenOptions;
import liquibase.resource.Resource;

/**
 * Keeps checks settings files in memory instead of on disk (set it in scope under "fileAccessor").
 */
public class InMemoryChecksFileAccessor implements FileAccessor {

    /**
     * Keys are paths exactly as given, with no normalising, so "a/b.yaml" and "a\b.yaml" are
     * separate entries. The LinkedHashMap keeps insertion order.
     */
    private final Map<String, String> files = new LinkedHashMap<>();

    @Override
    public FileAccessorDTO loadFileContents(String filename) throws FileNotFoundException {
        // A missing key raises FileNotFoundException, as the FileAccessor contract requires.
        if (!files.containsKey(filename)) {
            throw new FileNotFoundException("The checks settings file '" + filename + "' was not found.");
        }
        return ChecksFileAccessor.toDTO(new InMemoryResource(filename), files.get(filename));
    }

    @Override
    public void writeFileContents(Resource resource, String filename, String contents, boolean errorIfFileAlreadyExists)
            throws CommandExecutionException {
        // When a resource is passed, its path decides the key and filename is ignored.
        String path = resource == null ? filename : resource.getPath();
        // When the flag is false, an existing entry is simply replaced.
        if (errorIfFileAlreadyExists && files.containsKey(path)) {
            throw new CommandExecutionException("The file '" + path + "' already exists.");
        }
        files.put(path, contents);
    }

    private class InMemoryResource extends AbstractResource {

        InMemoryResource(String path) {
            // Backslashes become forward slashes only in the URI. For example, "dir\x.yaml" gives
            // "memory:/dir/x.yaml". A path with a space or another character not allowed in a URI
            // makes URI.create throw IllegalArgumentException.
            super(path, URI.create("memory:/" + path.replace('\\', '/')));
        }

        @Override
        public InputStream openInputStream() throws FileNotFoundException {
            if (!exists()) {
                throw new FileNotFoundException(getPath());
            }
            // Reads the text stored at the moment the stream is opened, encoded as UTF-8.
            return new ByteArrayInputStream(files.get(getPath()).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public boolean exists() {
            return files.containsKey(getPath());
        }

        @Override
        public boolean isWritable() {
            return true;
        }

        @Override
        public Resource resolve(String other) {
            // Appends with a forward slash, so "dir" resolved with "x.yaml" gives "dir/x.yaml".
            return new InMemoryResource(getPath() + "/" + other);
        }

        @Override
        public Resource resolveSibling(String other) {
            // Only forward slashes count here. "dir/a.yaml" with "b.yaml" gives "dir/b.yaml", and
            // a path with no slash gives just "b.yaml".
            int slash = getPath().lastIndexOf('/');
            return new InMemoryResource(slash < 0 ? other : getPath().substring(0, slash + 1) + other);
        }

        @Override
        public OutputStream openOutputStream(OpenOptions openOptions) {
            // The open options are not looked at. Text reaches the map only when the stream is
            // closed, and it replaces the whole entry, so an unclosed stream changes nothing.
            return new ByteArrayOutputStream() {
                @Override
                public void close() {
                    files.put(getPath(), toString(StandardCharsets.UTF_8));
                }
            };
        }
    }
}
