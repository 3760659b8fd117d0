/*
 * Checks the output file handler that writes command output to a file and mirrors it to the
 * console. getPriority declines the handler even when mirroring is asked for, so the test calls
 * create directly with a CommandScope that captures the stream handed to setOutput. Bytes written
 * to that stream must reach both the file and System.out, and closing the handler must leave
 * System.out usable.
 */
package com.dradedex.liquibase.ext.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import liquibase.Scope;
import liquibase.command.CommandScope;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProOutputFileHandlerTest {

    @Test
    void outputFileIsMirroredToTheConsoleBehindTheLicenceCheck(@TempDir Path dir) throws Exception {
        ProOutputFileHandler handler = new ProOutputFileHandler();
        // Even with mirroring asked for, the priority stays -1, so the handler is never chosen by
        // priority here.
        assertEquals(-1, (int) Scope.child(Map.of("liquibase.mirrorOutputToConsole", true), handler::getPriority));

        Path file = dir.resolve("logging-out.sql");
        PrintStream console = System.out;
        ByteArrayOutputStream mirrored = new ByteArrayOutputStream();
        // System.out is swapped for a buffer to capture the mirrored copy; autoflush makes println
        // appear at once.
        System.setOut(new PrintStream(mirrored, true));
        try {
            AtomicReference<OutputStream> commandOutput = new AtomicReference<>();
            // The subclass only records the stream create passes to setOutput, so the test can
            // write into it as a command would.
            handler.create(file.toString(), new CommandScope("updateSql") {
                @Override
                public CommandScope setOutput(OutputStream outputStream) {
                    commandOutput.set(outputStream);
                    return super.setOutput(outputStream);
                }
            });
            commandOutput.get().write("SELECT 1;".getBytes(StandardCharsets.UTF_8));
            handler.close();
            // Printed after close: it must still reach the captured System.out, yet never the
            // file.
            System.out.println("after close");
        } finally {
            // Restored in finally so a failure does not leave later tests writing into the buffer.
            System.setOut(console);
        }
        assertEquals("SELECT 1;", Files.readString(file));
        assertEquals("SELECT 1;after close" + System.lineSeparator(), mirrored.toString());
    }
}
