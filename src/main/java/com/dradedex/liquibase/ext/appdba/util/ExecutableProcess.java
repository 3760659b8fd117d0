package com.dradedex.liquibase.ext.appdba.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one command to its end and keeps what it wrote to standard output and standard error.
 */
public class ExecutableProcess {

    private final List<String> command;
    private String systemOut;
    private String systemErr;

    public ExecutableProcess(List<String> command) {
        this.command = new ArrayList<>(command);
    }

    /**
     * Starts the command, waits for it and returns its exit code.
     */
    public int run() throws Exception {
        Process process = new ProcessBuilder(command).start();
        process.getOutputStream().close();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread errReader = new Thread(() -> copy(process.getErrorStream(), err));
        errReader.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(process.getInputStream(), out);
        int rc = process.waitFor();
        errReader.join();
        systemOut = out.toString();
        systemErr = err.toString();
        return rc;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        try {
            in.transferTo(out);
        } catch (IOException ignored) {
            // the process closed its stream; what was read so far is kept
        }
    }

    public String getSystemOut() {
        return systemOut;
    }

    public String getSystemErr() {
        return systemErr;
    }
}
