/*
 * Decodes base64 characters read one at a time from a wrapped stream into bytes, exposed as an
 * InputStream. read hands out bytes from a small buffer and calls fillBuffer whenever that buffer
 * is used up. fillBuffer collects the next four alphabet or '=' characters, skipping CR and LF,
 * and turns them into one to three bytes. The eof flag is set at a clean end of input or after a
 * padded group, and it stops further refills, so any input after padding is rejected rather than
 * decoded.
 */
package com.norrifen.base64;

import java.io.IOException;
import java.io.InputStream;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

public final class Base64DecodingStream extends InputStream {
    private final InputStream inputStream;
    /**
     * Decoded bytes of the current group, each 0-255, with position as the index of the next one
     * to return; null before the first read and after end of input.
     */
    private int[] buffer;
    private int position;
    private boolean eof;
    
    public Base64DecodingStream(InputStream inputStream) {
        
        super();
        Intrinsics.checkParameterIsNotNull(inputStream, "inputStream");
        this.inputStream = inputStream;
        
    }
    
    /**
     * Reads exactly one four-character group and replaces buffer with its bytes. End of input
     * between groups gives an empty buffer and sets eof; end of input inside a group, or a
     * character outside the alphabet, '=', CR and LF, throws IOException.
     */
    private final void fillBuffer() throws IOException {
        char[] quad = new char[4];
        int quadCount = 0;
        while (true) {
            int next = this.inputStream.read();
            int END_OF_STREAM = -1;
            
            if (next == END_OF_STREAM) {
                if (quadCount != 0) {
                    throw new IOException("Bad base64 stream");
                }
                else {
                    int[] array = new int[0];
                    this.buffer = array;
                    this.eof = true;
                    return;
                }
            }
            
            char next_char = (char)next;
            
            if ((StringsKt.indexOf((CharSequence)"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", (char)next_char, 0, false) == -1) && next_char != '=') {
                if (next_char != '\r' && next_char != '\n') {
                    throw new IOException("Bad base64 stream");
                }
            }
            else {
                quad[quadCount++] = next_char;
                if (quadCount == 4) {
                    break;
                }
            }
            
        }
        
        // Rejects a group in which a data character follows '=', such as "AB=C", so padding is
        // accepted only as a trailing run.
        boolean sawEquals = false;
        
        for (int i = 0; i < 4; i++) {
            if (quad[i] != '=') {
                if (sawEquals) {
                    throw new IOException("Bad base64 stream");
                }
            }
            else if (!sawEquals) {
                sawEquals = true;
            }
        }
        
        // A full quad yields 3 bytes, "x=" padding 2 and "==" padding 1
        int byteCount = 1;
        if (quad[3] == '=') {
            // padding is only accepted at the very end of the stream
            if (this.inputStream.read() != -1) {
                throw new IOException("Bad base64 stream");
            }
            
            this.eof = true;
            if (quad[2] != '=') {
                byteCount = 2;
            }
        }
        else {
            byteCount = 3;
        }
        
        int quadValue = 0;
        
        // Packs the four 6-bit indexes into 24 bits with the first character highest; for "TWFu"
        // the indexes 19, 22, 5 and 46 give 19<<18 | 22<<12 | 5<<6 | 46 = 5071214.
        for (int i = 0; i < 4; i++) {
            if (quad[i] != '=') {
                quadValue |= StringsKt.indexOf((CharSequence)"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", (char)quad[i], 0, false) << (3 - i) * 6;
            }
        }
        
        int[] buffer = new int[byteCount];
        this.buffer = buffer;
        
        for (int index = 0; index < byteCount; index++) {
            int[] array = this.buffer;
            
            if (array == null) {
                Intrinsics.throwNpe();
            }
            int mask = 255;
            // Takes bytes from the top of the 24 bits downward, so 5071214 gives 77, 97 and 110;
            // with padding only the first one or two are kept and the remaining low bits are
            // dropped.
            array[index] = quadValue >>> (2 - index) * 8 & mask;
        }
    }
    
    @Override
    public void close() throws IOException {
        this.inputStream.close();
    }
    
    /**
     * Returns the next decoded byte as 0-255, refilling at most once per call; a full group always
     * yields at least one byte, so a single refill is enough.
     */
    @Override
    public int read() throws IOException {
        int[] current = this.buffer;
        refill: {
            if (current != null) {
                int currentPosition = this.position;
                
                if (current == null) {
                    Intrinsics.throwNpe();
                }
                
                if (currentPosition != current.length) {
                    break refill;
                }
            }
            
            // By this point, the bytes of any padded group that set eof have already been
            // returned.
            if (this.eof) {
                return -1;
            }
            
            this.fillBuffer();
            int[] filled = this.buffer;
            
            if (filled == null) {
                Intrinsics.throwNpe();
            }
            
            boolean isEmpty = filled.length == 0;
            
            // Clearing buffer sends later calls through the eof check, so they return -1 without
            // reading the wrapped stream again.
            if (isEmpty) {
                this.buffer = (int[])null;
                return -1;
            }
            
            this.position = 0;
        }
        
        int[] decoded = this.buffer;
        
        if (decoded == null) {
            Intrinsics.throwNpe();
        }
        
        return decoded[this.position++];
    }
}
