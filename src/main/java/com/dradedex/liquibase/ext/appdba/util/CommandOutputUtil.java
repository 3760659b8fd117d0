package com.dradedex.liquibase.ext.appdba.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Stream;

import liquibase.Scope;

/**
 * Reads back the output file (spool or log) that a native client wrote, for the
 * CommandOutputGenerator changes.
 */
public final class CommandOutputUtil {

    private CommandOutputUtil() {
    }

    /**
     * The whole file as text, or null when there is no such file.
     */
    public static String readCommandOutput(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Scope.getCurrentScope().getLog(CommandOutputUtil.class).warning("Failed to read command output " + file, e);
            return null;
        }
    }

    /**
     * 0 for a null or missing file.
     */
    public static long countNumberOfLines(File file) {
        if (file == null || !file.isFile()) {
            return 0;
        }
        try (Stream<String> lines = Files.lines(file.toPath(), StandardCharsets.ISO_8859_1)) {
            return lines.count();
        } catch (IOException | UncheckedIOException e) {
            Scope.getCurrentScope().getLog(CommandOutputUtil.class).warning("Failed to count lines of " + file, e);
            return 0;
        }
    }

    /**
     * 0 for null or empty text.
     */
    public static long countNumberOfLines(String output) {
        if (output == null || output.isEmpty()) {
            return 0;
        }
        return output.lines().count();
    }
}
