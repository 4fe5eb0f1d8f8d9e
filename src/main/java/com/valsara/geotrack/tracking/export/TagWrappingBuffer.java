/*
 * In-memory buffer that writes its current contents to the wrapped stream between a start tag and
 * an end tag; it does not clear itself, so callers reset it between blocks.
 */
package com.valsara.geotrack.tracking.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class TagWrappingBuffer extends ByteArrayOutputStream {
    final OutputStream stream;
    final byte[] startTag;
    final byte[] endTag;

    TagWrappingBuffer(OutputStream stream, byte[] startTag, byte[] endTag) {
        this.stream = stream;
        this.startTag = startTag;
        this.endTag = endTag;
    }

    public final void flushTagged() throws IOException {
        // An empty buffer writes nothing, not even the tags.
        if (this.count > 0) {
            this.stream.write(this.startTag);
            this.stream.write(this.buf, 0, this.count);
            this.stream.write(this.endTag);
        }

    }
}
