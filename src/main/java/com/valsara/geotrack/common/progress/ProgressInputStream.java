/*
 * Reads a file through an 8192-byte buffered stream and reports a running byte count to a callback
 * after each read that returns data. The total passed to onProgress is the file length taken once
 * at construction, so it does not follow later growth of the file. mark, reset and skip throw, so
 * every consumed byte passes through the counting read methods.
 */
package com.valsara.geotrack.common.progress;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ProgressInputStream extends InputStream {

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public interface ProgressCallback {
        void onBytesRead(long bytesRead);

        void onProgress(long totalBytes, long bytesRead);
    }

    public static final Companion companion = new Companion((DefaultConstructorMarker) null);

    private final ProgressCallback callback;
    private final InputStream stream;
    private final long totalLength;
    /**
     * Running total of the bytes returned by reads; it only grows.
     */
    private long bytesRead;
    private boolean closed;

    
    public ProgressInputStream(File file, ProgressCallback progressCallback) throws FileNotFoundException {
        Intrinsics.checkParameterIsNotNull(file, "file");
        Intrinsics.checkParameterIsNotNull(progressCallback, "callBack");
        this.callback = progressCallback;
        InputStream inputStream = (InputStream) new FileInputStream(file);

        inputStream = inputStream instanceof BufferedInputStream ? (BufferedInputStream)inputStream : new BufferedInputStream(inputStream, 8192);

        this.stream = inputStream;
        this.totalLength = file.length();
    }

    @Override
    public int available() throws IOException {
        return this.stream.available();
    }

    @Override
    public void close() throws IOException {
        // The flag means repeated close calls close the underlying stream only once.
        if (!this.closed) {
            this.stream.close();
        }
        this.closed = true;
    }

    @Override
    public synchronized void mark(int readLimit) {
        throw new UnsupportedOperationException("mark(int) is not supported by ProgressInputStream");
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        int read = this.stream.read();
        // End of stream (-1) leaves the count unchanged and sends no callback.
        if (read >= 0) {
            this.bytesRead++;
            this.callback.onProgress(this.totalLength, this.bytesRead);
        }
        return read;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        Intrinsics.checkParameterIsNotNull(buffer, "b");
        // Delegates to the three-argument read, so counting and reporting happen in one place.
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        Intrinsics.checkParameterIsNotNull(buffer, "b");
        int read = this.stream.read(buffer, offset, length);
        // A zero-length request returns 0 and still triggers onProgress with an unchanged count.
        // Example: reads returning 8192 then 3616 from an 11808-byte file report (11808, 8192) and
        // then (11808, 11808).
        if (read >= 0) {
            this.bytesRead += (long) read;
            this.callback.onProgress(this.totalLength, this.bytesRead);
        }
        return read;
    }

    @Override
    public synchronized void reset() {
        throw new UnsupportedOperationException("reset() is not supported by ProgressInputStream");
    }

    @Override
    public long skip(long count) {
        throw new UnsupportedOperationException("skip(long) is not supported by ProgressInputStream");
    }
}
