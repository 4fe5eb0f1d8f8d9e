/*
 * Decodes base64 input either from stream to stream or from a whole byte array to a new array,
 * through a single shared instance. decodeStream wraps the input in a Base64DecodingStream and
 * pumps its decoded bytes into the output in 1024-byte chunks. decode runs the same path over
 * in-memory streams and turns any IOException, such as the one raised for malformed input, into a
 * RuntimeException.
 */
package com.norrifen.base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.jvm.internal.Intrinsics;

public final class Base64Decoder {
    public static final Base64Decoder instance = new Base64Decoder();
    
    private Base64Decoder() {
        
    }
    
    /**
     * Copies until read returns -1 and writes only bytesRead bytes, so a short final read never
     * emits leftover buffer contents; neither stream is closed here.
     */
    private final void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];
        
        while (true) {
            int bytesRead = inputStream.read(buffer);
            int END_OF_STREAM = -1;
            if (bytesRead != END_OF_STREAM) {
                outputStream.write(buffer, 0, bytesRead);
            }
            else {
                break;
            }
        }
    }
    
    /**
     * Neither stream is closed, so the caller keeps ownership of both and must close them itself.
     */
    public final void decodeStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        Intrinsics.checkParameterIsNotNull(inputStream, "inputStream");
        Intrinsics.checkParameterIsNotNull(outputStream, "outputStream");
        Base64DecodingStream base64DecodingStream = new Base64DecodingStream(inputStream);
        copyStream(base64DecodingStream, outputStream);
    }
    
    public final byte[] decode(byte[] bytes) throws Throwable {
        Intrinsics.checkParameterIsNotNull(bytes, "bytes");
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            decodeStream((InputStream)inputStream, (OutputStream)outputStream);
        } catch (IOException ex) {
            throw (Throwable)new RuntimeException("Unexpected I/O error", (Throwable)ex);
        } finally {
            try {
                inputStream.close();
            } catch (Throwable ignore) {
                
            }
            try {
                outputStream.close();
            } catch (Throwable ignore) {
                
            }
        }
        // Read after the finally block; closing a ByteArrayOutputStream has no effect on its
        // contents, so the array still holds every decoded byte.
        byte[] buffer = outputStream.toByteArray();
        Intrinsics.checkExpressionValueIsNotNull(buffer, "outputStream.toByteArray()");
        return buffer;
    }
}
