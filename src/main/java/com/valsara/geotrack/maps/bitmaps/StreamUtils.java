/*
 * Reads an input stream to its end into a byte array in 8 KB chunks; the stream is not closed
 * here, so the caller keeps ownership of it.
 */
package com.valsara.geotrack.maps.bitmaps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public final class StreamUtils {

    public static final StreamUtils instance = new StreamUtils();

    private StreamUtils() {
    }

    @NotNull
    public final byte[] readBytes(@NotNull final InputStream inputStream) throws IOException {
        @NotNull final ByteArrayOutputStream out;
        {
            ByteArrayOutputStream out0 = new ByteArrayOutputStream();
            byte[] tempBuffer = new byte[8192];
            int bytesRead;
            // An empty stream returns -1 at once and yields an empty array.
            while ((bytesRead = inputStream.read(tempBuffer)) != -1) {
                out0.write(tempBuffer, 0, bytesRead);
            }
            out0.flush();
            out = out0;
        }
        return out.toByteArray();
    }

}
