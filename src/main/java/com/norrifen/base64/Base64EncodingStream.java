/*
 * Encodes written bytes as base64 text on a wrapped OutputStream. write packs each byte into a
 * 24-bit group, and flushBlock turns a full group of three bytes into four characters. close
 * flushes a partial group with '=' padding before closing the wrapped stream, so the output is
 * complete only after close or an explicit flushBlock. When maxLineLength is positive, CRLF is
 * written between four-character blocks once a line has reached that length.
 */
package com.norrifen.base64;

import java.io.IOException;
import java.io.OutputStream;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Base64EncodingStream extends OutputStream {
    public static final Base64EncodingStream.Companion Companion = new Base64EncodingStream.Companion((DefaultConstructorMarker)null);
    private final OutputStream out;
    private final int maxLineLength;
    /**
     * Bytes held in pendingBits, between 0 and 2 between calls; reaching 3 triggers a flush.
     */
    private int pendingCount;
    private int pendingBits;
    /**
     * Characters written since the last CRLF; it grows in steps of 4.
     */
    private int currentLineLength;
    private static final byte[] CRLF = new byte[] {(byte)'\r', (byte)'\n'};
    
    public Base64EncodingStream(OutputStream outputStream, int maxLineLength) {
        
        super();
        Intrinsics.checkParameterIsNotNull(outputStream, "outputStream");
        this.out = outputStream;
        this.maxLineLength = maxLineLength;
    }
    
    @Override
    public void close() throws IOException {
        this.flushBlock();
        this.out.close();
    }
    
    @Override
    public void write(int value) throws IOException {
        // Places bytes left to right in a 24-bit value: the first byte is shifted by 16, the
        // second by 8 and the third by 0, so 0x4D, 0x61 and 0x6E build 0x4D616E.
        this.pendingBits |= (0xff & value) << 16 - this.pendingCount * 8;
        int count = this.pendingCount;
        this.pendingCount = count + 1;
        if (this.pendingCount == 3) {
            this.flushBlock();
        }
        
    }
    
    // Writes the pending 1-3 bytes as four base64 characters, padded with '='
    public final void flushBlock() throws IOException {
        if (this.pendingCount > 0) {
            // The break is written before a block, so no output starts or ends with CRLF, and a
            // line can pass the limit: with maxLineLength 10, breaks fall after every 12
            // characters. Zero or a negative value disables wrapping.
            if (1 <= this.maxLineLength && this.currentLineLength >= this.maxLineLength) {
                this.out.write(CRLF);
                this.currentLineLength = 0;
            }
            
            // Shifting left by 8 drops the unused top byte and >>> 26 keeps the next 6 bits, and
            // each further shift of 6 selects the next sextet; 0x4D616E gives indexes 19, 22, 5
            // and 46.
            int a0 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .charAt(this.pendingBits << 8 >>> 26);
            int a1 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .charAt(this.pendingBits << 14 >>> 26);
            // 61 is '=' and replaces characters whose bits lie entirely in missing bytes: one
            // pending byte gives two padding characters, and two pending bytes give one.
            int a2 = this.pendingCount < 2 ? 61 : "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .charAt(this.pendingBits << 20 >>> 26);
            int a3 = this.pendingCount < 3 ? 61 : "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .charAt(this.pendingBits << 26 >>> 26);
            this.out.write(a0);
            this.out.write(a1);
            this.out.write(a2);
            this.out.write(a3);
            this.currentLineLength += 4;
            this.pendingCount = 0;
            this.pendingBits = 0;
        }
        
    }
    
    /**
     * When flags has the 2 bit set, maxLineLength is ignored and 0 is used, so no line breaks are
     * written.
     */
    public Base64EncodingStream(OutputStream outputStream, int maxLineLength, int flags, DefaultConstructorMarker marker) {
        this(outputStream, (flags & 2) != 0 ? 0 : maxLineLength);
    }
    
    public static final class Companion {
        private Companion() {
        }
        
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
