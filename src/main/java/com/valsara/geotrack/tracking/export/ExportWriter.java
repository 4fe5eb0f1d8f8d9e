/*
 * Base class for trip exporters. It holds the output stream, the progress total and a byte
 * counter, collects step samples in arrival order, and keeps one IOException whose presence marks
 * the export as cancelled. The constructor reports zero progress at once, so the callback must be
 * non-null. ExportFactory.writeRecords checks isCancelled after onFinish and throws getError. The
 * nested Helpers write UTF-8 text and, in debug builds only, embed a file as Base64 blocks, each
 * wrapped between a start tag and an end tag.
 */
package com.valsara.geotrack.tracking.export;

import com.valsara.geotrack.common.Assertions;
import com.valsara.geotrack.common.progress.ProgressInputStream;
import com.norrifen.base64.Base64EncodingStream;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import kotlin.io.CloseableKt;
import kotlin.text.Charsets;

public abstract class ExportWriter implements TripReportListener {
    private final OutputStream output;
    private final long totalBytes;
    private final ProgressInputStream.ProgressCallback progressListener;
    private long bytesWritten;
    /**
     * A non-null value is the cancellation flag, and getError and getLastError both return it.
     */
    private IOException error;
    private final List<TrackStep> points = new ArrayList<>();

    public static final ExportWriter.Helpers helpers = new ExportWriter.Helpers();

    public ExportWriter(OutputStream os, long totalBytes, ProgressInputStream.ProgressCallback onProgress) {
        super();
        this.output = os;
        this.totalBytes = totalBytes;
        this.progressListener = onProgress;
        // The callback receives totalBytes and 0 before anything is written, so progress starts
        // from zero.
        this.progressListener.onProgress(this.totalBytes, 0L);
    }

    public final long getBytesWritten() {
        return bytesWritten;
    }

    public final void setBytesWritten(long bytesWritten) {
        this.bytesWritten = bytesWritten;
    }

    @Override
    public void addSteps(long time, int steps) {
        // getPoints returns this same list, so callers see steps as they are added and can modify
        // it.
        points.add(new TrackStep(time, steps));
    }

    public final void setError(IOException error) {
        this.error = error;
    }

    public final IOException getLastError() {
        return this.error;
    }

    @Override
    public IOException getError() {
        return this.error;
    }

    public final List<TrackStep> getPoints() {
        return this.points;
    }

    @Override
    public boolean isCancelled() {
        return this.error != null;
    }

    public final OutputStream getOutput() {
        return this.output;
    }

    public final long getTotalBytes() {
        return this.totalBytes;
    }

    public final ProgressInputStream.ProgressCallback getProgressListener() {
        return this.progressListener;
    }

    public static final class Helpers {

        private Helpers() {

        }

        public final void writeString(OutputStream os, String s) throws IOException {
            // Text is encoded as UTF-8 whatever the platform default charset is.
            byte[] bytes = s.getBytes(Charsets.UTF_8);
            os.write(bytes);
        }

        public final void writeTaggedFile(OutputStream os, String startTag, File file, String endTag) {
            // Outside debug builds, or when the file is missing, nothing is written, not even the
            // tags.
            if (Assertions.isDebugBuild() && file.exists()) {
                byte[] startBytes = startTag.getBytes(Charsets.UTF_8);
                byte[] endBytes = endTag.getBytes(Charsets.UTF_8);
                TagWrappingBuffer buffer = new TagWrappingBuffer(os, startBytes, endBytes);
                Base64EncodingStream encoder = new Base64EncodingStream((OutputStream)buffer, 0, 2, null);

                // Any failure while embedding the file is ignored
                try {
                    // The file is read in chunks of up to 2048 bytes, and each chunk becomes its
                    // own tagged Base64 block, so the output is a sequence of start tag, data, end
                    // tag groups rather than one block.
                    byte[] chunk = new byte[2048];
                    InputStream input = new FileInputStream(file);
                    Closeable closeable = (Closeable)(input instanceof BufferedInputStream ? (BufferedInputStream)input : new BufferedInputStream(input, 8192));
                    Throwable closeCause = null;
                    try {
                        BufferedInputStream bufferedInput = (BufferedInputStream)closeable;

                        while(true) {
                            int read = bufferedInput.read(chunk);
                            if (read < 0) {
                                break;
                            }

                            // A zero-length read produces no block.
                            if (read != 0) {
                                // reset empties the buffer so it holds only this chunk; flushBlock
                                // moves the encoder's pending output into it, and flushTagged then
                                // writes start tag, data and end tag to the real stream.
                                buffer.reset();
                                encoder.write(chunk, 0, read);
                                encoder.flushBlock();
                                buffer.flushTagged();
                            }
                        }
                    } catch (Throwable t) {
                        closeCause = t;
                        throw t;
                    } finally {
                        CloseableKt.closeFinally(closeable, closeCause);
                    }
                } catch (Exception ignored) {
                }
            }

        }
    }
}
