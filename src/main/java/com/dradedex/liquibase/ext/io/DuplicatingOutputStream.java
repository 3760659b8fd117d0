package com.dradedex.liquibase.ext.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes everything to two streams. The first one is a mirror, such as the console, that is
 * flushed but left open on close; the second one is closed.
 */
public class DuplicatingOutputStream extends OutputStream {

    private final OutputStream mirror;
    private final OutputStream out;

    public DuplicatingOutputStream(OutputStream mirror, OutputStream out) {
        this.mirror = mirror;
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        mirror.write(b);
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        mirror.write(b, off, len);
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        mirror.flush();
        out.flush();
    }

    @Override
    public void close() throws IOException {
        mirror.flush();
        out.close();
    }
}
